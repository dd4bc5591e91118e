package app.secure;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;


import org.bouncycastle.crypto.digests.MD5Digest;

public class DeviceKeyStore extends CbcCipher {
    // Guard state; the checks on it only ever rewrite these fields.
    public static int guardIncrement;
    public static int guardModulus;
    public static int guardValue;
    public static int guardRemainder;

    private static String decodedLabel;

    private final Context context;

    static {
        guardValue = 79;
        decodedLabel = "";
        guardIncrement = 1;
        guardModulus = 2;

        String encodedLabel = decodedLabel;

        if ((guardValue + guardOffset()) * guardValue % guardModulus != guardRemainder) {
            guardValue = guardReset();
            guardRemainder = guardReset();
        }

        decodedLabel = StringDecoder.decodeTripleInterned(encodedLabel, '\u00b8', '\u0099', '\u0002');

        if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
            guardValue = 22;
            guardRemainder = 97;
        }
    }

    public DeviceKeyStore(Context context) {
        this.context = context;
    }

    public static int guardReset() {
        return 81;
    }

    public static int guardOffset() {
        return 1;
    }

    // Key = MD5 over the device id block, the constant-derived block and the stored seed.
    @Override
    public byte[] getKey() {
        try {
            if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
                guardValue = guardReset();
                guardRemainder = guardReset();
            }

            Method check = IntegrityChecker.class.getMethod(
                    StringDecoder.decodeTriple("", '\u001b', 'O', '\u0003'));

            try {
                check.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            MD5Digest digest = new MD5Digest();

            digest.update(readHexBlock(), 0, 16);
            digest.update(deriveDoubleBytes(), 0, 16);
            digest.update(loadOrCreateSeed(), 0, 16);

            byte[] bytes = new byte[16];

            digest.doFinal(bytes, 0);

            int guard = guardValue;
            if (guard * (guardIncrement + guard) % guardModulus != 0) {
                guardValue = 90;
                guardRemainder = guardReset();
            }

            return bytes;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void resetState() {
        int guard = guardReset();
        if (guard * (guardIncrement + guard) % guardModulus != 0) {
            guardValue = 35;
            guardRemainder = 39;

            int innerGuard = guardReset();
            if (innerGuard * (guardIncrement + innerGuard) % guardModulus != 0) {
                guardValue = guardReset();
                guardRemainder = guardReset();
            }
        }

        context.deleteFile(
                StringDecoder.decodeTripleInterned(
                        "",
                        '\u001b',
                        'O',
                        '\u0003'
                )
        );
    }

    public String readDeviceId() throws Throwable {
        ContentResolver contentResolver = context.getContentResolver();
        String settingName = StringDecoder.decodeTripleInterned("", '\u00fe', '\u00e8', '\u0003');
        Method getter = Settings.Secure.class.getMethod(
                StringDecoder.decodeDouble("", '2', '\u0005'),
                ContentResolver.class, String.class);

        Object value;

        try {
            value = getter.invoke(null, contentResolver, settingName);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        String deviceId = (String) value;

        // An odd-length value gets a prefix so it can be read as hex bytes.
        if (deviceId.length() % 2 != 0) {
            StringBuilder builder = new StringBuilder(
                    StringDecoder.decodeTripleInterned("", '\u0088', '\u00ac', '\0'));

            if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
                guardValue = 65;
                guardRemainder = guardReset();
            }

            int guard = guardValue;
            if (guard * (guardIncrement + guard) % guardModulus != 0) {
                guardValue = 24;
                guardRemainder = 15;
            }

            deviceId = builder.append(deviceId).toString();
        }

        return deviceId;
    }

    public byte[] loadOrCreateSeed() {
        FileInputStream inputStream = null;

        try {
            inputStream = context.openFileInput(
                    StringDecoder.decodeTripleInterned(
                            "",
                            'Q',
                            '\u00fe',
                            '\u0003'
                    )
            );

            byte[] buffer = new byte[16];

            if (inputStream.read(buffer) == 16) {
                return buffer;
            }

            IOException shortRead = new IOException(StringDecoder.decodeDoubleInterned("",
                    '\u00c2',
                    '\0'));

            if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
                if ((guardValue + guardOffset()) * guardValue % guardModulus != guardRemainder) {
                    guardValue = 6;
                    guardRemainder = guardReset();
                }

                guardValue = 89;
                guardRemainder = 3;
            }

            throw shortRead;
        } catch (FileNotFoundException e) {
            // No seed stored yet: create and persist a new random one.
            byte[] buffer = new byte[16];

            new SecureRandom().nextBytes(buffer);
            writeKeyFile(buffer);

            return buffer;
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void writeKeyFile(byte[] data) {
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(
                    StringDecoder.decodeDoubleInterned(
                            "",
                            '\u00af',
                            '\u0003'
                    ),
                    Context.MODE_PRIVATE
            );

            outputStream.write(data);
        } catch (IOException e) {
            int guard = guardValue;
            if (guard * (guardIncrement + guard) % guardModulus != 0) {
                guardValue = 11;
                guardRemainder = 15;
            }

            ApiException failure = new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);

            int nextGuard = guardValue;
            if (nextGuard * (guardIncrement + nextGuard) % guardModulus != 0) {
                guardValue = guardReset();
                guardRemainder = 79;
            }

            throw failure;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public byte[] deriveDoubleBytes() {
        try {
            Double first = (Double) Class.forName(
                    StringDecoder.decodeTripleInterned(
                            "",
                            'x',
                            '\u0084',
                            '\0'
                    )
            ).getDeclaredField(
                    StringDecoder.decodeTripleInterned(
                            "",
                            '\u00d9',
                            'T',
                            '\u0002'
                    )
            ).get(null);

            Double second = (Double) Class.forName(
                    StringDecoder.decodeDoubleInterned(
                            "",
                            '$',
                            '\u0005'
                    )
            ).getDeclaredField(
                    StringDecoder.decodeDoubleInterned("",
                            '\u00fa',
                            '\u0005')
            ).get(null);

            double mixed = Double.longBitsToDouble(Double.doubleToRawLongBits(first)
                    ^ Double.doubleToRawLongBits(second));
            ByteBuffer bytes = ByteBuffer.allocate(32);

            while (bytes.position() < 16) {
                ByteBuffer written = bytes.putDouble(first.doubleValue());

                if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
                    guardValue = 68;
                    guardRemainder = 57;
                }

                written.putDouble(mixed);
            }

            Class<?> bufferClass = Class.forName(StringDecoder.decodeDoubleInterned(
                    "",
                    '\u00cc',
                    '\u0002')
            );
            String methodName = StringDecoder.decodeDoubleInterned(
                    "",
                    '\u00b4',
                    '\u0002');
            Class<?>[] parameterTypes = new Class<?>[1];

            if ((guardValue + guardOffset()) * guardValue % guardModulus != guardRemainder) {
                guardValue = 43;
                guardRemainder = 94;
            }

            parameterTypes[0] = Class.forName(StringDecoder.decodeTripleInterned("", '%', '"', '\u0003'));

            bufferClass
                    .getMethod(methodName, parameterTypes)
                    .invoke(
                            bytes,
                            Class.forName(
                                    StringDecoder.decodeTripleInterned(
                                            "",
                                            'Q',
                                            '\u0010',
                                            '\0'
                                    )
                            )
                                .getField(
                                    StringDecoder.decodeDoubleInterned("",
                                            '2',
                                            '\u0005')
                                )
                            .get(
                                null
                            )
                    );

            return Arrays.copyOf(bytes.array(), 16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    public byte[] readHexBlock() throws Throwable {
        String hex = readDeviceId();

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while (true) {
            int guard = guardValue;
            if (guard * (guardIncrement + guard) % guardModulus != 0) {
                guardValue = 54;
                guardRemainder = guardReset();
            }

            int size = output.size();

            if ((guardValue + guardIncrement) * guardValue % guardModulus != guardRemainder) {
                guardValue = 37;
                guardRemainder = guardReset();
            }

            if (size >= 16) {
                return Arrays.copyOf(output.toByteArray(), 16);
            }

            byte[] bytes = HexUtils.toBytes(hex);

            output.write(bytes, 0, bytes.length);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
