package items;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import game.FlySnake;
import game.MenuScreen;
import game.SaveData;

/**
 * Runs the game in MicroEmulator headless, as the phone starts it, and presses its keys.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    private static GameCanvas old;

    /** A new phone, with empty record stores and the settings' first-run values; does not wait. */
    public static void launch(String jad) {
        SaveData.settings = new byte[] { 0, 0, 0, 1, 1, 0 };
        stopOld();
        Headless.main(new String[] { "--appclassloader", "system", "game.FlySnake", "--propertiesjad", jad });
    }

    public static void start() {
        launch("FlySnake.jad");
        awaitMenu();
    }

    /** The platform ends the running MIDlet (destroyApp) and starts the game again. */
    public static void restart() {
        stopOld();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
    }

    /** The game threads of an earlier start would take the keys meant for the new one. */
    private static void stopOld() {
        old = FlySnake.canvas;
        if (old != null) {
            old.stopped = true;
        }
    }

    public static void awaitMenu() {
        await(() -> FlySnake.canvas != old && FlySnake.canvas.scene instanceof MenuScreen);
    }

    /** The menu scene, once a splash between two of its pages is gone. */
    public static MenuScreen menu() {
        await(() -> FlySnake.canvas.scene instanceof MenuScreen);
        return (MenuScreen) FlySnake.canvas.scene;
    }

    /** The project's JAD with its text changed, as a file. */
    public static String jad(String from, String to) throws IOException {
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.writeString(file.toPath(), Files.readString(Paths.get("FlySnake.jad")).replace(from, to));
        return file.getPath();
    }

    /** Presses once the previous press has been taken, since an untaken press hides the next. */
    public static void press(int... keys) {
        for (int key : keys) {
            await(() -> (int) field(FlySnake.canvas, "keysPressed") == 0);
            FlySnake.canvas.keyPressed(key);
        }
        await(() -> (int) field(FlySnake.canvas, "keysPressed") == 0);
    }

    /** The phone's record stores, new and empty, made full or missing at will. */
    public static final class Storage extends MemoryRecordStoreManager {
        public boolean full, missing;

        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            if (missing) {
                throw new RecordStoreNotFoundException(name);
            }
            return super.openRecordStore(name, create);
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    public static Storage storage() {
        Storage storage = new Storage();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        return storage;
    }

    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // An update that made the condition true may still be running; it holds the scene's lock.
        Scene scene = FlySnake.canvas.scene;
        if (scene != null) {
            synchronized (scene) {
            }
        }
    }
}
