/*
 * Holds the values of one DAE file: a file name plus numeric fields, each of which carries a
 * BinaryProperty annotation with an id, a bit width, an index, a display name and, for some,
 * key-to-text mappings. Getters return single counters as they are, or pack the paired
 * per-charging values into fresh arrays with slot 0 from the "1" fields and slot 1 from the "2"
 * fields. sum totals one of those arrays, and mappedValue hands this object and a field name to
 * BinaryPropertyUtils. Neither constructor sets the annotated fields, so a new instance reports
 * zero for each of them.
 */
package nl.norvavex.dashboard.service.model;

import nl.norvavex.dashboard.util.Import.BinaryProperty;
import nl.norvavex.dashboard.util.Import.BinaryPropertyMapping;
import nl.norvavex.dashboard.util.Import.BinaryPropertyUtils;

public class DaeFile {
	
	/**
	 * Set only by the one-argument constructor, and null after the no-argument one.
	 */
	private String fileName;
	
    /**
     * Each field declared with bits = 16 is a short and each with bits = 32 is an int, so all
     * values are signed. A short spans -32768 to 32767, so a count above 32767 cannot be held as a
     * positive value.
     */
    @BinaryProperty(id = 1, bits = 16, index = 0, name = "BCCP Profile")
    private short profile;
    /**
     * The keys here are the two plain values 30 and 31, not bit flags.
     */
    @BinaryProperty(id = 2, bits = 16, index = 1, name = "Compensate allowed in this profile", mappings = {
	    @BinaryPropertyMapping(key = 31, value =  "Not allowed"),
	    @BinaryPropertyMapping(key = 30, value =  "Allowed"),
    })
    private short compensateAllowed;
    /**
     * Each key, 1, 2, 4 and 8, is a single bit, so each mapping names one bit of the field.
     */
    @BinaryProperty(id = 3, bits = 16, index = 2, name = "Chargers power mode", mappings = {
	    @BinaryPropertyMapping(key = 1, value =  "On once"),
	    @BinaryPropertyMapping(key = 2, value =  "Standby once"),
	    @BinaryPropertyMapping(key = 4, value =  "On"),
	    @BinaryPropertyMapping(key = 8, value =  "Standby"),
    })
    private short powerOnceStatus;
    /**
     * The ten single-bit keys from 0x1 to 0x200 cover the low ten bits of this 16-bit field.
     */
    @BinaryProperty(id = 4, bits = 16, index = 3, name = "Factory production test", mappings = {
	    @BinaryPropertyMapping(key = 0x1, value = "Stopped"),
	    @BinaryPropertyMapping(key = 0x2, value = "Go startup"),
	    @BinaryPropertyMapping(key = 0x4, value = "In startup"),
	    @BinaryPropertyMapping(key = 0x8, value = "Go started"),
	    @BinaryPropertyMapping(key = 0x10, value = "Haltstart"),
	    @BinaryPropertyMapping(key = 0x20, value = "Started"),
	    @BinaryPropertyMapping(key = 0x40, value = "Hibernate"),
	    @BinaryPropertyMapping(key = 0x80, value = "Suspended"),
	    @BinaryPropertyMapping(key = 0x100, value = "Initial"),
	    @BinaryPropertyMapping(key = 0x200, value = "Completed"),
    })
    private short prodTestStatus;
    @BinaryProperty(id = 5, bits = 16, index = 4, name = "Last stored chargings amount", mappings = {
	    @BinaryPropertyMapping(key = -1, value = "Skip"),
	    @BinaryPropertyMapping(key = 0xfffe, value =  "None"),
	    @BinaryPropertyMapping(key = 1, value =  "1 charging"),
	    @BinaryPropertyMapping(key = 2, value =  "2 chargings"),
    })
    private short lastStoredChargings;
    /**
     * The first six fields sit at the consecutive indices 0 to 5, each with an id one higher than
     * its index.
     */
    @BinaryProperty(id = 6, bits = 16, index = 5, name = "Current charge in mA")
    private short currentMa;
    /**
     * The 32-bit fields step the index by two: 63, 65, 67, 69 and 71, and the next 16-bit field
     * begins at 73. From here on, id and index no longer differ by one; for example, id 65 is at
     * index 65 and id 68 is at index 71.
     */
    @BinaryProperty(id = 64, bits = 32, index = 63, name = "Total lifetime in seconds")
    private int lifetimeSeconds;
    @BinaryProperty(id = 65, bits = 32, index = 65, name = "Started charging cycles")
    private int startedCycles;
    @BinaryProperty(id = 66, bits = 32, index = 67, name = "Completed charging cycles")
    private int completedCycles;
    @BinaryProperty(id = 67, bits = 32, index = 69, name = "Uncompleted charging cycles")
    private int uncompletedCycles;
    @BinaryProperty(id = 68, bits = 32, index = 71, name = "Battery connections in total")
    private int batteryConnections;
    /**
     * From index 73 the 16-bit counters step the index by one per field. Gaps in the ids are
     * matched by gaps of the same size in the indices: id 77 at 81 is followed by id 84 at 88, a
     * step of seven in both.
     */
    @BinaryProperty(id = 69, bits = 16, index = 73, name = "AC-Over power protection events at input")
    private short acOverPowerProtection;
    @BinaryProperty(id = 70, bits = 16, index = 74, name = "AC-Under voltage protection events at input")
    private short acUnderVoltageProtection;
    @BinaryProperty(id = 71, bits = 16, index = 75, name = "DC-Over power protection events at output")
    private short noe3;
    @BinaryProperty(id = 72, bits = 16, index = 76, name = "DC-Over voltage protection events at output")
    private short dcOverVoltageProtection;
    @BinaryProperty(id = 73, bits = 16, index = 77, name = "DC-Over current protection events at output")
    private short dcOverCurrentProtection;
    @BinaryProperty(id = 74, bits = 16, index = 78, name = "DC-Over load protection events at output")
    private short noe6;
    @BinaryProperty(id = 75, bits = 16, index = 79, name = "DC-Desire power protection events at output")
    private short noe7;
    @BinaryProperty(id = 76, bits = 16, index = 80, name = "DC-Desire current protection events at output")
    private short noe8;
    @BinaryProperty(id = 77, bits = 16, index = 81, name = "DC-Over temperature protection events at sense")
    private short noe9;
    @BinaryProperty(id = 84, bits = 16, index = 88, name = "Temperature sense problem events at sense")
    private short noe10;
    @BinaryProperty(id = 85, bits = 16, index = 89, name = "Power sense problem events at sense")
    private short noe11;
    @BinaryProperty(id = 86, bits = 16, index = 90, name = "Boost timer maximum events at charge profile")
    private short noe12;
    @BinaryProperty(id = 87, bits = 16, index = 91, name = "High temperature current decrease at output")
    private short noe13;
    @BinaryProperty(id = 88, bits = 16, index = 92, name = "Start limit problem events at output")
    private short noe14;
    /**
     * No field here takes id 100 or index 104, so this pair steps by two while its neighbours step
     * by one.
     */
    @BinaryProperty(id = 99, bits = 16, index = 103, name = "No battery events at battery detection")
    private short noe15;
    @BinaryProperty(id = 101, bits = 16, index = 105, name = "Low battery events at battery detection")
    private short noe16;
    @BinaryProperty(id = 102, bits = 16, index = 106, name = "Yes battery events at battery detection")
    private short noe17;
    /**
     * Despite its name, this field continues the same run of 16-bit counters, at id 103 and index
     * 107, directly after noe17.
     */
    @BinaryProperty(id = 103, bits = 16, index = 107, name = "High battery events at battery detection")
    private short highBatteryVoltage;
    @BinaryProperty(id = 114, bits = 16, index = 118, name = "Resonator activate fault events at micro controller")
    private short noe19;
    @BinaryProperty(id = 115, bits = 16, index = 119, name = "Resonator run fault events at micro controller")
    private short noe20;
    @BinaryProperty(id = 116, bits = 16, index = 120, name = "Stack fault events at micro controller")
    private short noe21;
    @BinaryProperty(id = 117, bits = 16, index = 121, name = "Address fault events at micro controller")
    private short noe22;
    @BinaryProperty(id = 118, bits = 16, index = 122, name = "Math acc fault events at micro controller")
    private short noe23;
    @BinaryProperty(id = 119, bits = 16, index = 123, name = "Math acc shift fault events at micro controller")
    private short noe24;
    @BinaryProperty(id = 120, bits = 16, index = 124, name = "Math divide by zero events at micro controller")
    private short noe25;
    @BinaryProperty(id = 121, bits = 16, index = 125, name = "DMA fault events at micro controller")
    private short noe26;
    @BinaryProperty(id = 122, bits = 16, index = 126, name = "Memory endurance fault events at micro controller")
    private short noe27;
    @BinaryProperty(id = 123, bits = 16, index = 127, name = "Hard trap fault events at micro controller")
    private short noe28;
    @BinaryProperty(id = 124, bits = 16, index = 128, name = "Soft trap fault events at micro controller")
    private short noe29;
    /**
     * The charging-1 warning counters sit at indices 136 to 139, and their charging-2 counterparts
     * at 197 to 200, which is 61 index steps later. These eight fields feed getOtpCounts,
     * getT1maxCounts, getHtcdCounts and getLbatCounts.
     */
    @BinaryProperty(id = 131, bits = 16, index = 136, name = "Last stored 1: Over temperature protection events")
    private short otpInCharging1;
    @BinaryProperty(id = 132, bits = 16, index = 137, name = "Last stored 1: Timer1 Maximum")
    private short t1maxInCharging1;
    @BinaryProperty(id = 133, bits = 16, index = 138, name = "Last stored 1: High Temperature current decrease")
    private short htcdInCharging1;
    @BinaryProperty(id = 134, bits = 16, index = 139, name = "Last stored 1: Low Battery (voltage too low)")
    private short lbatInCharging1;
    /**
     * These are declared before the charging-1 temperature fields even though their indices are
     * higher, so field declaration order does not follow index order.
     */
    @BinaryProperty(id = 169, bits = 16, index = 197, name = "Last stored 2: Over temperature protection events")
    private short otpInCharging2;
    @BinaryProperty(id = 170, bits = 16, index = 198, name = "Last stored 2: Timer1 Maximum")
    private short t1maxInCharging2;
    @BinaryProperty(id = 171, bits = 16, index = 199, name = "Last stored 2: High Temperature current decrease")
    private short htcdInCharging2;
    @BinaryProperty(id = 172, bits = 16, index = 200, name = "Last stored 2: Low Battery (voltage too low)")
    private short lbatInCharging2;
    /**
     * For charging 1, each 16-bit temperature is followed at the next index by a 32-bit voltage
     * (143 then 144, 153 then 154). The four measurement points are ten indices apart: 143, 153,
     * 163 and 173.
     */
    @BinaryProperty(id = 138, bits = 16, index = 143, name = "Last stored 1: Temperature 1 (Boost start) in °C")
    private short ch1temp1;
    @BinaryProperty(id = 144, bits = 16, index = 153, name = "Last stored 1: Temperature 2 (Boost end) in °C")
    private short ch1temp2;
    @BinaryProperty(id = 150, bits = 16, index = 163, name = "Last stored 1: Temperature 3 (Equalize end) in °C")
    private short ch1temp3;
    @BinaryProperty(id = 156, bits = 16, index = 173, name = "Last stored 1: Temperature 4 (Compensate end) in °C")
    private short ch1temp4;
    @BinaryProperty(id = 139, bits = 32, index = 144, name = "Last stored 1: Voltage 1 (Boost start) in mV")
    private int ch1mv1;
    @BinaryProperty(id = 145, bits = 32, index = 154, name = "Last stored 1: Voltage 2 (Boost end) in mV")
    private int ch1mv2;
    @BinaryProperty(id = 151, bits = 32, index = 164, name = "Last stored 1: Voltage 3 (Equalize end) in mV")
    private int ch1mv3;
    @BinaryProperty(id = 157, bits = 32, index = 174, name = "Last stored 1: Voltage 4 (Compensate end) in mV")
    private int ch1mv4;
    /**
     * Each charging-1 current sits seven indices after its matching temperature, for example 143 +
     * 7 = 150 and 153 + 7 = 160.
     */
    @BinaryProperty(id = 142, bits = 32, index = 150, name = "Last stored 1: Current 1 (Boost start) in mA")
    private int ch1ma1;
    @BinaryProperty(id = 148, bits = 32, index = 160, name = "Last stored 1: Current 2 (Boost end) in mA")
    private int ch1ma2;
    @BinaryProperty(id = 154, bits = 32, index = 170, name = "Last stored 1: Current 3 (Equalize end) in mA")
    private int ch1ma3;
    @BinaryProperty(id = 160, bits = 32, index = 180, name = "Last stored 1: Current 4 (Compensate end) in mA")
    private int ch1ma4;
    /**
     * The charging-2 block repeats the charging-1 spacing shifted by 61: temperature 143 + 61 =
     * 204, voltage 205, and current 211.
     */
    @BinaryProperty(id = 176, bits = 16, index = 204, name = "Last stored 2: Temperature 1 (Boost start) in °C")
    private short ch2temp1;
    @BinaryProperty(id = 182, bits = 16, index = 214, name = "Last stored 2: Temperature 2 (Boost end) in °C")
    private short ch2temp2;
    @BinaryProperty(id = 188, bits = 16, index = 224, name = "Last stored 2: Temperature 3 (Equalize end) in °C")
    private short ch2temp3;
    @BinaryProperty(id = 194, bits = 16, index = 234, name = "Last stored 2: Temperature 4 (Compensate end) in °C")
    private short ch2temp4;
    @BinaryProperty(id = 177, bits = 32, index = 205, name = "Last stored 2: Voltage 1 (Boost start) in mV")
    private int ch2mv1;
    @BinaryProperty(id = 183, bits = 32, index = 215, name = "Last stored 2: Voltage 2 (Boost end) in mV")
    private int ch2mv2;
    @BinaryProperty(id = 189, bits = 32, index = 225, name = "Last stored 2: Voltage 3 (Equalize end) in mV")
    private int ch2mv3;
    @BinaryProperty(id = 195, bits = 32, index = 235, name = "Last stored 2: Voltage 4 (Compensate end) in mV")
    private int ch2mv4;
    @BinaryProperty(id = 180, bits = 32, index = 211, name = "Last stored 2: Current 1 (Boost start) in mA")
    private int ch2ma1;
    @BinaryProperty(id = 186, bits = 32, index = 221, name = "Last stored 2: Current 2 (Boost end) in mA")
    private int ch2ma2;
    @BinaryProperty(id = 192, bits = 32, index = 231, name = "Last stored 2: Current 3 (Equalize end) in mA")
    private int ch2ma3;
    @BinaryProperty(id = 198, bits = 32, index = 241, name = "Last stored 2: Current 4 (Compensate end) in mA")
    private int ch2ma4;
    /**
     * The stage durations are 32-bit and step by two, from 182 to 192 for charging 1 and from 243
     * to 253 for charging 2, again 61 apart.
     */
    @BinaryProperty(id = 161, bits = 32, index = 182, name = "Last stored 1: Duration of Stage 1 (Boost) in minutes")
    private int ch1stage1Duration;
    @BinaryProperty(id = 162, bits = 32, index = 184, name = "Last stored 1: Duration of Stage 2 (Equalize) in minutes")
    private int ch1stage2Duration;
    @BinaryProperty(id = 163, bits = 32, index = 186, name = "Last stored 1: Duration of Stage 3 (Compensate) in minutes")
    private int ch1stage3Duration;
    @BinaryProperty(id = 164, bits = 32, index = 188, name = "Last stored 1: Duration of Stage 4 (Float) in minutes")
    private int ch1stage4Duration;
    @BinaryProperty(id = 165, bits = 32, index = 190, name = "Last stored 1: Duration of Stage 5 (Jogging) in minutes")
    private int ch1stage5Duration;
    @BinaryProperty(id = 166, bits = 32, index = 192, name = "Last stored 1: Total duration of stages")
    private int ch1stagesTotalDuration;
    @BinaryProperty(id = 199, bits = 32, index = 243, name = "Last stored 2: Duration of Stage 1 (Boost) in minutes")
    private int ch2stage1Duration;
    @BinaryProperty(id = 200, bits = 32, index = 245, name = "Last stored 2: Duration of Stage 2 (Equalize) in minutes")
    private int ch2stage2Duration;
    @BinaryProperty(id = 201, bits = 32, index = 247, name = "Last stored 2: Duration of Stage 3 (Compensate) in minutes")
    private int ch2stage3Duration;
    @BinaryProperty(id = 202, bits = 32, index = 249, name = "Last stored 2: Duration of Stage 4 (Float) in minutes")
    private int ch2stage4Duration;
    @BinaryProperty(id = 203, bits = 32, index = 251, name = "Last stored 2: Duration of Stage 5 (Jogging) in minutes")
    private int ch2stage5Duration;
    @BinaryProperty(id = 204, bits = 32, index = 253, name = "Last stored 2: Total duration of stages")
    private int ch2stagesTotalDuration;
    /**
     * By index, the 32-bit lifecycle count (133, or 194 for charging 2) comes before the 16-bit
     * profile (135, or 196), though it is declared after it.
     */
    @BinaryProperty(id = 130, bits = 16, index = 135, name = "Last stored 1: Profile used")
    private short charging1Profile;
    @BinaryProperty(id = 129, bits = 32, index = 133, name = "Last stored 1: Profiles started in lifecycle")
    private int charging1ProfilesInLifecycle;
    @BinaryProperty(id = 168, bits = 16, index = 196, name = "Last stored 2: Profile used")
    private short charging2Profile;
    @BinaryProperty(id = 167, bits = 32, index = 194, name = "Last stored 2: Profiles started in lifecycle")
    private int charging2ProfilesInLifecycle;
    
    public DaeFile(String fileName) {
    	this.fileName = fileName;
    }
    
    public DaeFile() {
    }
    
    public String getFileName() {
    	return fileName;
    }
    
    /**
     * The single-value getters return the raw field, with no annotation mapping applied; text for
     * a mapped value comes from mappedValue.
     */
    public short getAcOverPowerProtection() {
		return acOverPowerProtection;
	}

	public short getAcUnderVoltageProtection() {
		return acUnderVoltageProtection;
	}

	public short getDcOverVoltageProtection() {
		return dcOverVoltageProtection;
	}

	public short getDcOverCurrentProtection() {
		return dcOverCurrentProtection;
	}

	public short getHighBatteryVoltage() {
		return highBatteryVoltage;
	}

	public short getCurrentMa() {
		return currentMa;
	}

	public int getStartedCycles() {
		return startedCycles;
	}

	public int getCompletedCycles() {
		return completedCycles;
	}

	public int getUncompletedCycles() {
		return uncompletedCycles;
	}

	public int getBatteryConnections() {
		return batteryConnections;
	}

	public int getLifetimeSeconds() {
		return lifetimeSeconds;
	}

	public short getCharging1Profile() {
		return charging1Profile;
	}

	public short getCharging2Profile() {
		return charging2Profile;
	}
	
	/**
	 * A new array is built on each call, so writing into it never changes this object. Slot 0
	 * holds charging 1 and slot 1 holds charging 2.
	 */
	public short[] getHtcdCounts() {
		return new short[] { htcdInCharging1, htcdInCharging2 };
	}
	
	/**
	 * Each short widens to int before it is added, so two counts of 32767 give 65534 without
	 * wrapping. For example, {2, 3} returns 5, an empty array returns 0, a negative entry lowers
	 * the total, and a null array throws NullPointerException in the loop.
	 */
	public static int sum(short[] counts) {
		int sum = 0;
		for (short c : counts) {
			sum += c;
		}
		return sum;
	}

	/**
	 * Uses the same two-slot layout as getHtcdCounts; the same holds for getLbatCounts and
	 * getT1maxCounts below.
	 */
	public short[] getOtpCounts() {
		return new short[] { otpInCharging1, otpInCharging2 };
	}	

	public short[] getLbatCounts() {
		return new short[] { lbatInCharging1, lbatInCharging2 };
	}
	
	public short[] getT1maxCounts() {
		return new short[] { t1maxInCharging1, t1maxInCharging2 };
	}
	
	/**
	 * Returns the four values in the order temp1 to temp4, taken from indices 143, 153, 163 and
	 * 173.
	 */
	public short[] getCharging1Temperatures() {
		return new short[] { ch1temp1, ch1temp2, ch1temp3, ch1temp4 };
	}
	
	public short[] getCharging2Temperatures() {
		return new short[] { ch2temp1, ch2temp2, ch2temp3, ch2temp4 };
	}
	
	/**
	 * Returns int values because these fields are 32-bit, taken from indices 144, 154, 164 and
	 * 174.
	 */
	public int[] getCharging1Voltages() {
		return new int[] { ch1mv1, ch1mv2, ch1mv3, ch1mv4 };
	}	
	
	public int[] getCharging2Voltages() {
		return new int[] { ch2mv1, ch2mv2, ch2mv3, ch2mv4 };
	}	
	
	/**
	 * Taken from indices 150, 160, 170 and 180.
	 */
	public int[] getCharging1Currents() {
		return new int[] { ch1ma1, ch1ma2, ch1ma3, ch1ma4 };
	}
	
	/**
	 * Taken from indices 211, 221, 231 and 241, each 61 after its charging-1 counterpart.
	 */
	public int[] getCharging2Currents() {
		return new int[] { ch2ma1, ch2ma2, ch2ma3, ch2ma4 };
	}
    
	/**
	 * Passes this instance together with the Java field name, for example "powerOnceStatus"; the
	 * returned text comes entirely from BinaryPropertyUtils.mappedValue.
	 */
	public String mappedValue(String fieldName) {
		return BinaryPropertyUtils.mappedValue(this, fieldName);
    }
}
