/*
 * Names the client platforms, each with a display description and a long mask; lookups go by
 * declaration position or by exact description.
 */
package me.welvelor.domain;

public enum ClientType {
    /**
     * Declaration order sets the index used by getPushDeviceType(int): 0 is UNKNOWN, 1 ANDROID, 2
     * IOS, 3 WP and 4 WEB.
     */
    UNKNOWN("UNKNOWN", 0L), ANDROID("Android", 22000000000L), IOS("IOS", 23000000000L), WP("WindowsPhone", 24000000000L),WEB("WEB",21000000000L);
    
    public static final long MOD = 100000000L;

    public String desc;
    
    public long mask;

    ClientType(String desc, long uidMask) {
        this.desc = desc;
        this.mask = uidMask;
    }

    /**
     * An index of 5 or more returns null. A negative index makes the array access throw.
     */
    public static ClientType getPushDeviceType(int index) {
        if (index >= values().length)
            return null;
        return values()[index];
    }

    /**
     * Matching is exact and case-sensitive on desc, so "Android" matches but "ANDROID" does not. A
     * null str returns null.
     */
    public static ClientType getPushDeviceType(String str) {
        for (ClientType type : values()) {
            if (type.getDesc().equals(str)) {
                return type;
            }
        }
        return null;
    }

    public static long getMOD() {
        return MOD;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * desc and mask are public and settable on shared enum constants, so any change is visible
     * everywhere.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getMask() {
        return mask;
    }

    public void setMask(long mask) {
        this.mask = mask;
    }
    
}
