// Stand-in for the Seos protocol library's catalogue of readable objects.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

import java.nio.charset.StandardCharsets;

public final class SeosObjects {
    public static final int ENDPOINT_PARAMETERS_ID = 0x5F21;
    public static final int OTP_COUNTER_ID = 0x5F30;
    public static final int OTP_VALUE_ID = 0x5F31;

    public static final SeosObject ENDPOINT_PARAMETERS = new SeosObject(ENDPOINT_PARAMETERS_ID) {
        @Override
        public Object read(byte[] data) {
            return new EndpointParameters(data);
        }
    };

    /** The counter is big-endian in the answer. */
    public static final SeosObject OTP_COUNTER_VALUE = new SeosObject(OTP_COUNTER_ID) {
        @Override
        public Object read(byte[] data) {
            long counter = 0;
            for (byte b : data) {
                counter = (counter << 8) | (b & 0xFF);
            }
            return new OtpCounter(counter);
        }
    };

    public static final SeosObject OTP_VALUE = new SeosObject(OTP_VALUE_ID) {
        @Override
        public Object read(byte[] data) {
            return new OtpValue(new String(data, StandardCharsets.US_ASCII));
        }
    };

    private SeosObjects() {
    }

    public static SeosObject dataObject(final int id) {
        return new SeosObject(id) {
            @Override
            public Object read(byte[] data) {
                return new DataObject(data);
            }
        };
    }
}
