import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet from the built classes in MicroEmulator's headless mode,
 * as a phone loads it, and reaches into its classes and objects.
 */
final class Phone {
  private static ClassLoader loader;

  /** Starts the MIDlet once in this JVM and waits for its game screen. */
  static synchronized void start() throws Exception {
    // Only the first call starts the MIDlet; all test classes in the JVM share it and its state.
    if (loader == null) {
      // 128 by 160, the size of the images the tests paint into.
      Headless.main(new String[] {"--resizableDevice", "128", "160", "-cp", "target/classes", "Midlet"});
      // The MIDlet's classes come from the emulator's loader; type looks them up there.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      shown(Canvas.class);
    }
  }

  /** Waits up to 5 s until a screen of that type is shown, and returns the current one. */
  static Object shown(Class type) throws Exception {
    for (int i = 0; i < 100 && !type.isInstance(display().getCurrent()); i++) {
      Thread.sleep(50);
    }
    return display().getCurrent();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases the key of a game action, such as Canvas.LEFT. */
  static void press(int action) {
    // The key code is the device's own for that game action.
    int key = ((Canvas) display().getCurrent()).getKeyCode(action);
    display().keyPressed(key);
    display().keyReleased(key);
  }

  /** A class of the MIDlet, as the emulator loaded it. */
  static Class type(String name) throws Exception {
    return Class.forName(name, true, loader);
  }

  /** A field of an object, or a static one of a class. */
  static Object get(Object target, String name) throws Exception {
    // Declared fields only: a field inherited from a superclass is not found.
    Field f = owner(target).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target instanceof Class ? null : target);
  }

  /** Calls the method of that name and arity on an object, or a static one. */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : owner(target).getDeclaredMethods()) {
      // The first method with that name and argument count is called; argument types are not
      // compared.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The game screen's menu of that index in GameCanvas.actors. */
  static Object actor(int index) throws Exception {
    return ((Object[]) get(type("GameCanvas"), "actors"))[index];
  }

  /**
   * Waits up to 5 s until a field, or a method with no arguments, gives the
   * expected value; returns the last value for the caller to check.
   */
  static Object await(Object expected, Object target, String member) throws Exception {
    Object value = null;
    for (int i = 0; i < 100; i++) {
      // A field of that name wins over a method.
      value = hasField(target, member) ? get(target, member) : call(target, member);
      // Boxed types must match: a Byte 3 never equals an Integer 3, so callers cast the expected
      // value.
      if (expected.equals(value)) {
        break;
      }
      Thread.sleep(50);
    }
    return value;
  }

  private static boolean hasField(Object target, String name) {
    try {
      owner(target).getDeclaredField(name);
      return true;
    } catch (NoSuchFieldException e) {
      return false;
    }
  }

  private static Class owner(Object target) {
    return target instanceof Class ? (Class) target : target.getClass();
  }
}
