/*
 * Reads two start flags from the command line and starts the window program with them. On Linux it
 * first turns on antialiased text, so the setting is in place before any window is made.
 */
package galvovan;

/**
 * The start of the window program. It reads the start flags, USB mode (the program and its data
 * run from a removable drive) and web start (the program was started from a web page), and hands
 * them to {@link Application#runGUI(boolean, boolean)}.
 * <p>
 * Each flag is on when its argument ({@code -usb}, {@code -webstart}) is given.
 */
public class Main {

    /** The argument that turns USB mode on. */
    public static final String USB_ARGUMENT = "-usb";

    /** The argument that tells that the program was started through web start. */
    public static final String WEB_START_ARGUMENT = "-webstart";

    /**
     * No instance is ever made; every member is static.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // The views paint text with the desktop's font hints; a Linux display with no desktop
        // (a bare X server) has none unless they are named.
        if (Application.LINUX && System.getProperty("awt.useSystemAAFontSettings") == null) {
            // A value already given with -D is kept, because the property is set only when it is
            // absent.
            System.setProperty("awt.useSystemAAFontSettings", "on");
        }
        Application.runGUI(isUsbMode(args), isWebStart(args));
    }

    /**
     * @return true if the arguments ask for USB mode
     */
    static boolean isUsbMode(String[] args) {
        return hasArgument(args, USB_ARGUMENT);
    }

    /**
     * @return true if the arguments tell of a web start
     */
    static boolean isWebStart(String[] args) {
        return hasArgument(args, WEB_START_ARGUMENT);
    }

    /**
     * An argument matches after trimming and without regard to case, and it may be at any
     * position, so " -USB " counts as -usb while "-usbx" does not. An empty array gives false.
     */
    private static boolean hasArgument(String[] args, String argument) {
        for (String arg : args) {
            if (argument.equalsIgnoreCase(arg.trim())) {
                return true;
            }
        }
        return false;
    }
}
