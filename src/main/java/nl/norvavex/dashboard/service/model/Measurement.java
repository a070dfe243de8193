/*
 * Holds one decoded measurement record: most fields carry a BinaryProperty annotation giving a
 * property id, a bit width, an index and a display name, plus, for some, a table of raw values and
 * their labels. DalFile.addMeasurement assigns each instance a 1-based id within its charging, and
 * getRelativeTime turns that id into an elapsed time using two settings read once at class load.
 * Equality and hashing depend only on id and chargingId, so two records with the same pair count
 * as the same measurement.
 */
package nl.norvavex.dashboard.service.model;

import gnu.trove.map.hash.THashMap;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.util.Import.BinaryProperty;
import nl.norvavex.dashboard.util.Import.BinaryPropertyMapping;
import nl.norvavex.dashboard.util.Import.BinaryPropertyUtils;

public class Measurement
{

	/**
	 * Both integer settings below are read through this instance when the class loads, so later
	 * changes to the properties do not affect already loaded instances.
	 */
	private static final UserProperties USER_PROPERTIES = UserProperties.getInstance();
	// only every Nth measurement is imported
	private static final int IMPORT_EVERY_NTH_MSM = USER_PROPERTIES.getProperty("importEveryNthMeasurement", Integer.class);
	private static final int SECONDS_PER_MEASUREMENT = USER_PROPERTIES.getProperty("secondsPerMeasurement", Integer.class);
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * Set by DalFile.addMeasurement to the measurement's 1-based position within its charging,
	 * e.g. the third measurement added for a charging gets 3; getRelativeTime and equals both rely
	 * on it.
	 */
	private long id;
	/**
	 * DalFile groups measurements by this value, creating one Charging per distinct id.
	 */
	@BinaryProperty(id = 37, bits = 32, index = 65, name = "Charging ID")
	private int chargingId;

	/**
	 * Where a field is followed by another, indexes advance by 1 after 16-bit fields, by 2 after
	 * 32-bit ones (e.g. index 3 then 5) and by 4 after 64-bit ones (e.g. 155 then 159).
	 */
	@BinaryProperty(id = 1, bits = 16, index = 0, name = "Battery detection is activated")
	private boolean batDetectActivated;
	/**
	 * The mappings pair raw keys with labels that mappedValue can return for this field's name.
	 */
	@BinaryProperty(id = 2, bits = 16, index = 1, name = "Battery was detected", mappings =
	{
		@BinaryPropertyMapping(key = 56, value = "Detect no"),
		@BinaryPropertyMapping(key = 612, value = "Detect low"),
		@BinaryPropertyMapping(key = 999, value = "Detect yes"),
		@BinaryPropertyMapping(key = 1000, value = "Detect high")
	})
	private boolean batDetected;
	@BinaryProperty(id = 3, bits = 16, index = 2, name = "Battery connection status", mappings =
	{
		@BinaryPropertyMapping(key = 1, value = "Detect connect no"),
		@BinaryPropertyMapping(key = 2, value = "Detect connect new"),
		@BinaryPropertyMapping(key = 3, value = "Detect connect run")
	})
	private short batConnectStatus;
	@BinaryProperty(id = 4, bits = 32, index = 3, name = "Detect battery connections")
	private boolean detectBatteryConnections;
	/**
	 * Each decimal digit of this value is translated to a letter code by getChargingSequence.
	 */
	@BinaryProperty(id = 5, bits = 16, index = 5, name = "Charging sequence")
	// number format 01234 56789
	private short chargingSequence;

	@BinaryProperty(id = 87, bits = 32, index = 140, name = "Current charge in mA")
	private int currentMa;
	@BinaryProperty(id = 78, bits = 32, index = 122, name = "Current voltage in mV")
	private int voltageMv;
	@BinaryProperty(id = 120, bits = 16, index = 190, name = "Current temperature in °C")
	private short temperatureC;
	@BinaryProperty(id = 62, bits = 16, index = 105, name = "Charge stages Boost/Equalize/Compensation ended")
	private boolean completedCharging;
	@BinaryProperty(id = 95, bits = 64, index = 159, name = "Total charged mAh")
	private long totalChargedMah;
	@BinaryProperty(id = 39, bits = 16, index = 68, name = "Current stage")
	private short currentStage;
	@BinaryProperty(id = 38, bits = 16, index = 67, name = "Profile")
	private short profile;
	@BinaryProperty(id = 97, bits = 16, index = 164, name = "Compensate allowed in this stage", mappings =
	{
		@BinaryPropertyMapping(key = 31, value = "Not allowed"),
		@BinaryPropertyMapping(key = 30, value = "Allowed")
	})
	private boolean compensateAllowed;
	/**
	 * Keys in this table are single powers of two from 1 to 512; the power limiter status below
	 * uses the same table.
	 */
	@BinaryProperty(id = 99, bits = 16, index = 166, name = "Test procedure status", mappings =
	{
		@BinaryPropertyMapping(key = 1, value = "Stopped"),
		@BinaryPropertyMapping(key = 2, value = "Go startup"),
		@BinaryPropertyMapping(key = 4, value = "In startup"),
		@BinaryPropertyMapping(key = 8, value = "Go started"),
		@BinaryPropertyMapping(key = 16, value = "Haltstart"),
		@BinaryPropertyMapping(key = 32, value = "Started"),
		@BinaryPropertyMapping(key = 64, value = "Hibernate"),
		@BinaryPropertyMapping(key = 128, value = "Suspended"),
		@BinaryPropertyMapping(key = 256, value = "Initial"),
		@BinaryPropertyMapping(key = 512, value = "Completed")
	})
	private short testProcedureStatus;
	@BinaryProperty(id = 100, bits = 16, index = 167, name = "Last stored charge profile")
	private short lastStoredChargeProfile;
	/**
	 * Key -1 is mapped to "Invalid"; the other keys are labelled with amps, e.g. 500 as "5A".
	 */
	@BinaryProperty(id = 101, bits = 16, index = 168, name = "Current max limiter", mappings =
	{
		@BinaryPropertyMapping(key = -1, value = "Invalid"),
		@BinaryPropertyMapping(key = 300, value = "3A"),
		@BinaryPropertyMapping(key = 500, value = "5A"),
		@BinaryPropertyMapping(key = 800, value = "8A"),
		@BinaryPropertyMapping(key = 1200, value = "12A")
	})
	private short currentMaxLimiter;
	@BinaryProperty(id = 102, bits = 16, index = 169, name = "Chargings started")
	private short chargingsStarted;
	@BinaryProperty(id = 103, bits = 16, index = 170, name = "Chargings completed")
	private short chargingsCompleted;
	@BinaryProperty(id = 104, bits = 16, index = 171, name = "Chargings uncompleted")
	private short chargingsUncompleted;
	@BinaryProperty(id = 105, bits = 16, index = 172, name = "Battery connections")
	private short batteryConnections;
	@BinaryProperty(id = 107, bits = 16, index = 175, name = "CPU Clock in seconds")
	private short cpuClockSeconds;
	@BinaryProperty(id = 113, bits = 16, index = 181, name = "Detect of protect events")
	private short detectOfProtect;
	@BinaryProperty(id = 114, bits = 16, index = 182, name = "Detect of usage events")
	private short detectOfUsage;
	@BinaryProperty(id = 115, bits = 16, index = 183, name = "Detect of battery events")
	private short detectOfBattery;
	@BinaryProperty(id = 116, bits = 32, index = 184, name = "Total runtime in seconds")
	private int totalRuntimeSeconds;
	@BinaryProperty(id = 117, bits = 16, index = 186, name = "Product ID")
	private short productId;
	@BinaryProperty(id = 94, bits = 64, index = 155, name = "Charged Capacity Ah (in mA/min)")
	private long mahChargedPerMin;
	/**
	 * All four jumper fields share the same table, where 0 means placed and 1 unplaced.
	 */
	@BinaryProperty(id = 63, bits = 16, index = 106, name = "Jumper 1 (Select CP7 Custom Adapted not alow Compensate)", mappings =
	{
		@BinaryPropertyMapping(key = 0, value = "Placed"),
		@BinaryPropertyMapping(key = 1, value = "Unplaced")
	})
	private short jumper1;
	@BinaryProperty(id = 64, bits = 16, index = 107, name = "Jumper 2 (Select CP7 Custom Adapted alow Compensate)", mappings =
	{
		@BinaryPropertyMapping(key = 0, value = "Placed"),
		@BinaryPropertyMapping(key = 1, value = "Unplaced")
	})
	private short jumper2;
	@BinaryProperty(id = 65, bits = 16, index = 108, name = "Jumper 3 (Charger current 12Amp)", mappings =
	{
		@BinaryPropertyMapping(key = 0, value = "Placed"),
		@BinaryPropertyMapping(key = 1, value = "Unplaced")
	})
	private short jumper3;
	@BinaryProperty(id = 66, bits = 16, index = 109, name = "Jumper 4 (Charger current 5Amp)", mappings =
	{
		@BinaryPropertyMapping(key = 0, value = "Placed"),
		@BinaryPropertyMapping(key = 1, value = "Unplaced")
	})
	private short jumper4;
	@BinaryProperty(id = 67, bits = 16, index = 110, name = "Power limiter status", mappings =
	{
		@BinaryPropertyMapping(key = 1, value = "Stopped"),
		@BinaryPropertyMapping(key = 2, value = "Go startup"),
		@BinaryPropertyMapping(key = 4, value = "In startup"),
		@BinaryPropertyMapping(key = 8, value = "Go started"),
		@BinaryPropertyMapping(key = 16, value = "Haltstart"),
		@BinaryPropertyMapping(key = 32, value = "Started"),
		@BinaryPropertyMapping(key = 64, value = "Hibernate"),
		@BinaryPropertyMapping(key = 128, value = "Suspended"),
		@BinaryPropertyMapping(key = 256, value = "Initial"),
		@BinaryPropertyMapping(key = 512, value = "Completed")
	})
	private short powerLimiterStatus;

	/**
	 * Only changes the multiplier in getRelativeTime; it is never read anywhere else shown here.
	 */
	private boolean artificial;
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getChargingId()
	{
		return chargingId;
	}

	public void setChargingId(int chargingId)
	{
		this.chargingId = chargingId;
	}

	public int getCurrentMa()
	{
		return currentMa;
	}

	public void setCurrentMa(int chargeMa)
	{
		this.currentMa = chargeMa;
	}

	public int getVoltageMv()
	{
		return voltageMv;
	}

	public void setVoltageMv(int voltageMv)
	{
		this.voltageMv = voltageMv;
	}

	public short getTemperatureC()
	{
		return temperatureC;
	}

	public void setTemperatureC(short temperatureC)
	{
		this.temperatureC = temperatureC;
	}

	public boolean isCompletedCharging()
	{
		return completedCharging;
	}

	public long getTotalChargedMah()
	{
		return totalChargedMah;
	}

	public void setTotalChargedMah(long totalChargedMah)
	{
		this.totalChargedMah = totalChargedMah;
	}

	public short getCurrentStage()
	{
		return currentStage;
	}

	public short getProfile()
	{
		return profile;
	}

	public void setProfile(short profile)
	{
		this.profile = profile;
	}

	public boolean isCompensateAllowed()
	{
		return compensateAllowed;
	}

	public long getMahChargedPerMin()
	{
		return mahChargedPerMin;
	}

	public void setMahChargedPerMin(long mahChargedPerMin)
	{
		this.mahChargedPerMin = mahChargedPerMin;
	}

	public void setArtificial(boolean artificial){
		this.artificial = artificial;
	}
	
	/**
	 * Builds the sequence text by writing the short in decimal and substituting each digit: 1 and
	 * 3 become I, 2 becomes U, 4 becomes Uoe, and 0, 5 and 9 are removed, while 6, 7 and 8 stay as
	 * digits. For example 1240 gives "IUUoe".
	 */
	public String getChargingSequence()
	{
		String input = chargingSequence + "";
		Map<String, String> replacementMap = new THashMap<>();
		replacementMap.put("0", "");
		replacementMap.put("1", "I");
		replacementMap.put("2", "U");
		replacementMap.put("3", "I");
		replacementMap.put("4", "Uoe");
		replacementMap.put("5", "");
		replacementMap.put("9", "");

		// The map's iteration order is not fixed, but no replacement output contains a digit, so
		// one substitution can never feed another and the result is the same in any order.
		for (Map.Entry<String, String> replacement : replacementMap.entrySet())
		{
			// replaceAll treats the key as a regular expression; a single digit matches only
			// itself.
			input = input.replaceAll(replacement.getKey(), replacement.getValue());
		}

		return input;
	}

	/**
	 * Passes this object and the given field name to BinaryPropertyUtils.mappedValue and returns
	 * its result unchanged.
	 */
	public String mappedValue(String fieldName)
	{
		return BinaryPropertyUtils.mappedValue(this, fieldName);
	}
	
	/**
	 * Elapsed time since the first measurement of the charging, derived from the 1-based id so the
	 * first measurement lands at 00:00:00.
	 */
	public LocalTime getRelativeTime()
	{
		// Imported measurements are spaced by the configured step times N, since only every Nth
		// one is kept; artificial ones use a factor of 1.
		int multiplicator = artificial ? 1 : IMPORT_EVERY_NTH_MSM;
		// Example: id 3, 5 seconds per measurement and N = 10 gives (3 - 1) * 50 = 100 seconds,
		// i.e. 00:01:40, or 00:00:10 when artificial. LocalTime wraps past midnight, so durations
		// of 24 hours or more restart from 00:00.
		return LocalTime.MIN.plusSeconds((id - 1) * (SECONDS_PER_MEASUREMENT * multiplicator));
	}
	
	public LocalDateTime getRelativeDateTime()
	{
		// Attaches the current date, so the result changes with the day it is called on and a time
		// that wrapped past midnight does not move to the next date.
		return LocalDateTime.of(LocalDate.now(), getRelativeTime());
	}
	
	public String getRelativeTimeString()
	{
		// Formatted as HH:mm:ss, so 100 seconds prints as 00:01:40.
		return getRelativeTime().format(FORMATTER);
	}
	@Override
	public int hashCode()
	{
		// Combines the same two fields as equals, folding the long id to an int by XOR of its
		// halves, so equal measurements get equal hashes.
		int hash = 5;
		hash = 89 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 89 * hash + this.chargingId;
		return hash;
	}

	/**
	 * Changing id or chargingId after a measurement is stored in a hash-based collection would
	 * leave it under the wrong hash.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// Measurement.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Measurement other = (Measurement) obj;
		if (this.id != other.id)
		{
			return false;
		}
		if (this.chargingId != other.chargingId)
		{
			return false;
		}
		return true;
	}
}
