package app.secure;

import android.os.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


public class IntegrityChecker {

    public static int checksum = 0;
    public static int counterA = 1;
    public static int stateB = 38;
    public static int modulus = 2;

    public IntegrityChecker() throws Throwable {
        try {
            // always throws, so the work is done in the catch block
            while (true) {
                int[] arr = new int[-1];
            }
        } catch (Exception e) {
            int stateCopy = stateB;
            Method method1 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u00b7', '\u0001'));
            Object[] args1 = new Object[0];
            Object result1;
            try {
                result1 = method1.invoke(null, args1);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
            int temp = (Integer) result1;
            int firstAssessment = (stateB + counterA) * stateB % modulus;
            Method method2 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u0099', '\u0002'));
            Object[] args2 = new Object[0];
            Object result2;
            try {
                result2 = method2.invoke(null, args2);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
            int assessmentThreshold = (Integer) result2;
            if (firstAssessment != assessmentThreshold) {
                Method method3 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '5', '\u0002'));
                Object[] args3 = new Object[0];
                Object result3;
                try {
                    result3 = method3.invoke(null, args3);
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                }
                stateB = (Integer) result3;
                Method method4 = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", 'Q', '\u00fe', '\u0003'));
                Object[] args4 = new Object[0];
                Object result4;
                try {
                    result4 = method4.invoke(null, args4);
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                }
                counterA = (Integer) result4;
            }
            int secondAssessment = (stateCopy + temp) * stateB % modulus;
            Method method5 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u00e8', '\u0003'));
            Object[] args5 = new Object[0];
            Object result5;
            try {
                result5 = method5.invoke(null, args5);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
            int thirdAssessment = (Integer) result5;
            if (secondAssessment != thirdAssessment) {
                stateB = 45;
                Method method6 = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", 'S', '\u00fe', '\u0001'));
                Object[] args6 = new Object[0];
                Object result6;
                try {
                    result6 = method6.invoke(null, args6);
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                }
                modulus = (Integer) result6;
            }
        }
    }

    public static void checkDebugger() {
        try {
            Method method = Debug.class.getMethod(StringDecoder.decodeTripleInterned("", '\u00d9', 'T', '\u0002'));
            Object[] args = new Object[0];
            Object result;
            try {
                result = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            boolean isDebug = (Boolean) result;
            try {
                while (true) {
                    int[] tmp = new int[-1];
                }
            } catch (Exception e0) {
                stateB = 55;
                int witness = 5;
                try {
                    while (true) {
                        witness /= 0;
                    }
                } catch (Exception e1) {
                    stateB = 75;
                    if (isDebug) {
                        Method cleanUp = IntegrityChecker.class.getDeclaredMethod(StringDecoder.decodeDoubleInterned("", '\u00cc', '\u0002'));
                        Object[] cleanUpArgs = new Object[0];
                        try {
                            cleanUp.invoke(null, cleanUpArgs);
                        } catch (InvocationTargetException ite) {
                            throw ite.getCause();
                        }
                        while (true) {
                            Method deadCode = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u00b4', '\u0002'));
                            Object[] deadCodeArgs = new Object[0];
                            Object deadCodeResult;
                            try {
                                deadCodeResult = deadCode.invoke(null, deadCodeArgs);
                            } catch (InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                            int tempValue = (Integer) deadCodeResult + counterA;
                            Method factorMethod = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", '%', '"', '\u0003'));
                            Object[] factorArgs = new Object[0];
                            Object factorResult;
                            try {
                                factorResult = factorMethod.invoke(null, factorArgs);
                            } catch (InvocationTargetException ite) {
                                throw ite.getCause();
                            }
                            int factor = (Integer) factorResult;
                            if (tempValue * factor % modulus != checksum) {
                                stateB = 2;
                                Method altMethod = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", 'Q', '\u0010', '\0'));
                                Object[] altArgs = new Object[0];
                                Object altResult;
                                try {
                                    altResult = altMethod.invoke(null, altArgs);
                                } catch (InvocationTargetException ite) {
                                    throw ite.getCause();
                                }
                                checksum = (Integer) altResult;
                            }
                            try {
                                // always throws a NullPointerException
                                ((String) null).length();
                            } catch (Exception e2) {
                                Method anotherMethod = IntegrityChecker.class.getMethod(StringDecoder.decodeTripleInterned("", 'x', '\u0084', '\0'));
                                Object[] anotherArgs = new Object[0];
                                Object anotherResult;
                                try {
                                    anotherResult = anotherMethod.invoke(null, anotherArgs);
                                } catch (InvocationTargetException ite) {
                                    throw ite.getCause();
                                }
                                stateB = (Integer) anotherResult;
                                try {
                                    while (true) {
                                        int[] oobCheck = new int[-1];
                                    }
                                } catch (Exception e3) {
                                    Method extraMethod = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '$', '\u0005'));
                                    Object[] extraArgs = new Object[0];
                                    Object extraResult;
                                    try {
                                        extraResult = extraMethod.invoke(null, extraArgs);
                                    } catch (InvocationTargetException ite) {
                                        throw ite.getCause();
                                    }
                                    stateB = (Integer) extraResult;
                                    try {
                                        while (true) {
                                            ((String) null).length();
                                        }
                                    } catch (Exception e4) {
                                        stateB = 71;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    Method finalMethod = IntegrityChecker.class.getDeclaredMethod(StringDecoder.decodeDoubleInterned("", '\u00fa', '\u0005'));
                    Object[] finalArgs = new Object[0];
                    try {
                        finalMethod.invoke(null, finalArgs);
                        return;
                    } catch (InvocationTargetException ite) {
                        throw ite.getCause();
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int getBaseValue() {
        return 1;
    }

    private static void verifyState() throws Throwable {
        checkDebugger();
        int stateCopy = stateB;
        Method method1 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u00c2', '\0'));
        Object[] args1 = new Object[0];
        Object result1;
        try {
            result1 = method1.invoke(null, args1);
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }
        int firstCheck = (stateCopy + (Integer) result1) * stateCopy % modulus;
        if (firstCheck != 0) {
            stateB = 58;
            int secondCheck = (stateB + counterA) * stateB % modulus;
            if (secondCheck != 0) {
                Method method2 = IntegrityChecker.class.getMethod(StringDecoder.decodeDoubleInterned("", '\u00af', '\u0003'));
                Object[] args2 = new Object[0];
                Object result2;
                try {
                    result2 = method2.invoke(null, args2);
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                }
                stateB = (Integer) result2;
                checksum = 30;
            }
            counterA = 38;
            int checkValue = (stateB + counterA) * stateB % modulus;
            if (checkValue != checksum) {
                stateB = 68;
                checksum = 16;
            }
        }
    }

    public static int getSeedZero() {
        return 0;
    }

    public static int getOffset() {
        return 24;
    }

    private static void reset() {}

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
