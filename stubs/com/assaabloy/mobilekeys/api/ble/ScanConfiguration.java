// Stand-in for the mobile keys SDK scan configuration: opening triggers, lock service code, sensitivity and scan mode.
package com.assaabloy.mobilekeys.api.ble;

public class ScanConfiguration {
    private final RootOpeningTrigger rootOpeningTrigger;
    private final int lockServiceCode;
    private final RssiSensitivity rssiSensitivity;
    private final ScanMode scanMode;

    private ScanConfiguration(Builder builder) {
        this.rootOpeningTrigger = new RootOpeningTrigger();
        for (OpeningTrigger trigger : builder.openingTriggers) {
            rootOpeningTrigger.add(trigger);
        }
        this.lockServiceCode = builder.lockServiceCode;
        this.rssiSensitivity = builder.rssiSensitivity;
        this.scanMode = builder.scanMode;
    }

    public RootOpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public int getLockServiceCode() {
        return lockServiceCode;
    }

    public RssiSensitivity getRssiSensitivity() {
        return rssiSensitivity;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public static class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int lockServiceCode;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private ScanMode scanMode = ScanMode.OPTIMIZE_PERFORMANCE;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
