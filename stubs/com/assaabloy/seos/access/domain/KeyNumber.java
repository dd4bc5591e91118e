// Stand-in for the Seos protocol library's key number of a keyset.
package com.assaabloy.seos.access.domain;

public enum KeyNumber {
    KEY_0
}
