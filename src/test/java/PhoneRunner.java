/*
 * Runs each test class inside one shared MicroEmulator MIDlet class loader, after setting up a
 * headless emulator context once. load runs while the runner is being built. On first use it
 * brings up the emulator, creates the loader and excludes shared classes from rewriting. It then
 * records which original class each loaded class came from. computeTestMethods reads @Test from
 * that original and matches each name to the loaded class's method. Because the loader is static,
 * every test class runs against one copy of GameCanvas and its statics.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Brings the phone up in this JVM the way MicroEmulator's Headless does, then runs a test class inside MicroEmulator's MIDlet class loader, which rewrites the game's calls
 * the way the emulator does when it runs the JAR (resources, for one, come from the MIDlet).
 * The rewritten class loses its annotations, so the @Test methods are found on the original.
 */
public final class PhoneRunner
        extends BlockJUnit4ClassRunner {
    /**
     * Created once and kept for the JVM's life.
     */
    private static MIDletClassLoader loader;
    /**
     * Maps each loaded test class to the class JUnit was given, which still has its annotations.
     */
    private static final Map<Class<?>, Class<?>> originals = new HashMap<Class<?>, Class<?>>();

    public PhoneRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // Only the first runner sets up the emulator and loader; later runners reuse both.
        if (loader == null) {
            bringUp();
            loader = new MIDletClassLoader(PhoneRunner.class.getClassLoader());
            // the emulator's classes that rewritten calls go to, as Common sets them up, and JUnit's
            String[] shared = {"org.microemu.Injected", "org.microemu.app.util.MIDletThread", "org.microemu.app.util.MIDletTimer",
                "org.microemu.app.util.MIDletTimerTask", "org.junit.Assert", "org.tukaani.xz.LZMA2Options",
                "org.tukaani.xz.LZMAOutputStream"};
            // The named classes load without rewriting, so the game, the tests and this runner
            // share one copy of the emulator, JUnit and XZ classes.
            for (String name : shared) {
                loader.disableClassPreporcessing(name);
            }
            // The game's resources resolve through this loader, which the two URLs give the
            // compiled game and test classes.
            MIDletResourceLoader.classLoader = loader;
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
        }
        // The returned class is defined by the MIDlet loader and is distinct from the class JUnit
        // holds.
        Class<?> loaded = loader.loadClass(test.getName());
        originals.put(loaded, test);
        return loaded;
    }

    private static void bringUp() throws Exception {
        // A display with no window. getResourceAsStream drops the leading '/', because class
        // loader resource names carry none.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return loader.getResourceAsStream(name.substring(1));
            }

            // No platform request is carried out.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // Record stores are kept in memory, so saved records last only as long as this JVM.
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The JAR's manifest gives the MIDlet its properties.
        JadProperties jad = new JadProperties();
        jad.read(new ByteArrayInputStream("Manifest-Version: 1.0\nMIDlet-Version: 1.0.0\n".getBytes()));
        // jad is a private field of Common, so reflection sets it.
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        field.set(common, jad);
    }

    protected List<FrameworkMethod> computeTestMethods() {
        Class<?> loaded = getTestClass().getJavaClass();
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        // Each @Test name is matched to a public no-argument method of the same name on the loaded
        // class.
        for (FrameworkMethod m : new TestClass(originals.get(loaded)).getAnnotatedMethods(Test.class)) {
            try {
                methods.add(new FrameworkMethod(loaded.getMethod(m.getName())));
            } catch (NoSuchMethodException e) {
                // A test that cannot be matched stops the run instead of being skipped.
                throw new IllegalStateException(e);
            }
        }
        return methods;
    }
}
