/*
 * Abstract base type that holds only a package-visible integer index.
 */
package game;

public abstract class Entity {
	int index;
}
