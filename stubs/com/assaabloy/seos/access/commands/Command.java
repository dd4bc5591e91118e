// Stand-in for the Seos protocol library's session command: the APDU it sends and how its answer reads.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

public abstract class Command {
    public abstract ApduCommand toApdu();

    /** The response object for the answer's data (called on success only). */
    public abstract Object parse(byte[] data);
}
