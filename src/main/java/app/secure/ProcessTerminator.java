/*
 * Ends the running app by killing its own process.
 */
package app.secure;

public final class ProcessTerminator {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ProcessTerminator() {}

    public static int exitSeed = 76;
    public static int exitModulus = 2;

    public static int exitPhaseBase() { return 72; }
    public static int exitPhaseZero() { return 0; }
    public static int exitPhaseOne() { return 1; }

    public static void terminateApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        int test = exitSeed * (exitPhaseOne() + exitSeed);
        if (test % exitModulus != exitPhaseZero()) {
            exitSeed = 65;
            exitModulus = exitPhaseBase();
            }
    }
}
