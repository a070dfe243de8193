/*
 * Keeps one process-wide set of string settings that is backed by a properties file in the user's
 * home directory. The first getInstance call builds the instance, and its constructor either loads
 * that file or, when no file exists, fills in defaults and writes them out. Reads and setProperty
 * work only on the in-memory Properties, and nothing reaches disk until persistCurrentProperties
 * or restoreDefault runs. Every path through loadDefaultProperties swaps in a fresh Properties
 * object, so it discards whatever values were held before.
 */
package nl.norvavex.dashboard.service;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.Alert;

import nl.norvavex.dashboard.util.DefaultProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserProperties {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Created lazily by the first getInstance call and returned unchanged by every later call.
	 */
	private static UserProperties instance;
	
	private static final String PROPERTY_FILE_NAME = "voltaro-dashboard.properties";
	private static final String PROPERTY_FILE_COMMENTS = "This file is created and maintained by the Voltaro Dashboard. Only modify, if you know what you are doing.";
	
	/**
	 * loadDefaultProperties replaces this object rather than clearing it.
	 */
	private Properties properties = new Properties(); 
	
	private UserProperties() {		
		this.loadExisting();
	}
	
	public static UserProperties getInstance() {
		if (instance == null) {
			instance = new UserProperties();
		}
		
		return instance;
	}
	
	/**
	 * An absent key gives the empty string instead of null, so callers can concatenate or compare
	 * the result without a null check.
	 */
	public String getProperty(String key) {
		if (this.properties.containsKey(key)) {
			return this.properties.getProperty(key);
		}
		
		return "";
	}
	
	/**
	 * Only Double and Integer are parsed, and any other class receives the raw string through
	 * cast, so passing Long.class throws ClassCastException. For example, the default
	 * "lineChartMaxPlots" value "1000" read with Integer.class returns 1000. A missing key reaches
	 * the parsers as the fallback from getProperty(String), and parseDouble and parseInt reject
	 * that with NumberFormatException.
	 */
	public <E> E getProperty(String key, Class<E> clazz) {
		if (clazz == Double.class) {
			return clazz.cast(Double.parseDouble(this.getProperty(key)));
		} else if (clazz == Integer.class) {
			return clazz.cast(Integer.parseInt(this.getProperty(key)));
		} else {
			return clazz.cast(this.getProperty(key));
		}		
	}
	
	/**
	 * The change lives in memory only; persistCurrentProperties must run for it to survive a
	 * restart.
	 */
	public void setProperty(String key, String value) {
		this.properties.setProperty(key, value);
	}
	
	/**
	 * The path is rebuilt on each call as user.home + "/" + PROPERTY_FILE_NAME, so every method
	 * here reads and writes the same location.
	 */
	public File getPropertyFile() {		
		return new File(
				System.getProperty("user.home") + 
				"/" + 
				PROPERTY_FILE_NAME);
	}
	
	/**
	 * When the file exists, load merges its entries into the current object. If reading fails,
	 * defaults replace the object but are not written back, so the unreadable file stays as it
	 * was. With no file, defaults are loaded and persistCurrentProperties creates the file, which
	 * loads the defaults a second time on that path.
	 */
	private void loadExisting() {
		File propertyFile = this.getPropertyFile();
		if (propertyFile.exists()) {
			try (InputStream fis = new FileInputStream(propertyFile)) {
				this.properties.load(fis);
			} catch (IOException ex) {
				LOGGER.error("Properties could not be loaded from file: " + ex.getMessage());
				this.loadDefaultProperties();
			}
		} else {
			this.loadDefaultProperties();
			this.persistCurrentProperties();
		}
	}
	
	/**
	 * Works only when the file exists: it deletes the file, then rewrites it with defaults, which
	 * also resets the in-memory values. If the delete fails, only an alert is shown and both the
	 * file and memory stay as they were; with no file, nothing happens.
	 */
	public void restoreDefault() {
		File propertyFile = this.getPropertyFile();
		if (propertyFile.exists()) {
			if (propertyFile.delete()) {
				this.createDefaultPropertyFile();
			} else {
				ResponseService.openSimpleAlert(
						Alert.AlertType.ERROR, 
						"Restore properties", 
						"Restoring the properties did not work for some reason.", 
						null);
			}
		}
	}
	
	/**
	 * An existing file is overwritten with the current values. A missing file goes through
	 * createDefaultPropertyFile, which replaces the in-memory values with defaults before writing,
	 * so changes from setProperty are lost on that path.
	 */
	public void persistCurrentProperties() {
		File propertyFile = this.getPropertyFile();
		if (propertyFile.exists()) {			
			this.updateExistingPropertyFile(propertyFile);
		} else {			
			this.createDefaultPropertyFile();
		}
	}
	
	private void createDefaultPropertyFile() {
		try {
			File propertyFile = this.getPropertyFile();
			// The boolean result is ignored; the FileOutputStream opened in
			// updateExistingPropertyFile creates or truncates the file either way.
			propertyFile.createNewFile();
			
			this.loadDefaultProperties();
			this.updateExistingPropertyFile(propertyFile);
		} catch (IOException ex) {
			// Only logged here, with no alert, unlike a failure in updateExistingPropertyFile.
			LOGGER.error("New properties file coult not be written: " + ex.getMessage());
		}
	}
	
	private void updateExistingPropertyFile(File file) {
		// FileOutputStream truncates the file, so afterwards it holds exactly the current entries,
		// under the comment line and the timestamp line that store writes.
		try (OutputStream out = new FileOutputStream(file)) {		    
		    this.properties.store(out, PROPERTY_FILE_COMMENTS);
		} catch (IOException ex) {			
			// The in-memory values are kept even when saving fails, so a later persist can still
			// write them.
			ResponseService.openSimpleAlert(
					Alert.AlertType.ERROR, 
					"User properties", 
					"It was not able to save the user properties.", 
					null);
			LOGGER.error("Existing property file could not be updated: " + ex.getMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void loadDefaultProperties() {
		Map<String, String> defaultProps = new THashMap<>();
		defaultProps.put("chargingsCountLabel", "Chargings (%d)");
		defaultProps.put("mainWindowTitle", "Voltaro | X-View Dashboard");
		defaultProps.put("measurementsCountLabel", "Measurements (%d)");
		defaultProps.put("norvavexWebsiteUrl", "http://www.vendor.example");
		defaultProps.put("userManualUrl", "http://www.vendor.example/support-en-downloads/productbibliotheek");
		defaultProps.put("aboutWindowTitle", "About Voltaro | Avena Dashboard");
		defaultProps.put("aboutWindowText", "This dashboard is property of the company Voltaro. Copyright 2015");
		defaultProps.put("csvCellSeparator", ";");
		defaultProps.put("lineChartMaxPlots", "1000");
		defaultProps.put("stylesheet", "MODENA");
		defaultProps.put("secondsPerMeasurement", "6");
		defaultProps.put("importEveryNthMeasurement", "1");
		// Concatenating with "" stores the constant's string form, as every property value here
		// must be a String.
		defaultProps.put("defaultLineChartStrokeWidth", DefaultProperties.DEFAULT_STROKE_WIDTH + "");
		defaultProps.put("voltageSeriesLabel", "Voltage in mV");
		defaultProps.put("currentSeriesLabel", "Current in mA");
		defaultProps.put("temperatureSeriesLabel", "Temperature in °C");
		defaultProps.put("chargeSeriesLabel", "Charge in mAh");
		defaultProps.put("chargingStatusesPieChartTitle", "Charging statuses");
		defaultProps.put("otpPieChartTitle", "Over Temp. Protection (OTP)");
		defaultProps.put("overtimedPieChartTitle", "Boost Timer Max (T1MAX)");
		defaultProps.put("htcdPieChartTitle", "High Temp. current decrease");
		defaultProps.put("lbatPieChartTitle", "Low Battery (LBAT)");
		defaultProps.put("pieChartsNoErrorEventText", "No warnings");
		defaultProps.put("measurementTableNoRowSelected", "Select a charging to display its measurements, please.");
		defaultProps.put("emptyChargingsTable", "Import a DAL file to see its chargings.");
		defaultProps.put("emptyMeasurementsTable", "Import a DAL file to see measurements of chargings.");
		defaultProps.put("emptyDaeTable", "Import a DAE file to see its raw properties here.");
		defaultProps.put("emptyDalTable", "Import a DAL file to see its raw measurements here.");
		defaultProps.put("emptyDaeKpiTable", "Import a DAE file to see these KPIs.");		
		defaultProps.put("emptyDalKpiTable", "Import a DAL file to see these KPIs.");
		defaultProps.put("overviewTabText", "Overview");
		defaultProps.put("chargingHistoryTabText", "Charging history");
		defaultProps.put("daeTabText", "DAE data");
		defaultProps.put("dalTabText", "DAL data");
		
		// A new object guarantees that no key from an earlier load or setProperty survives
		// alongside the defaults.
		this.properties = new Properties();
		this.addMapToProperties(defaultProps);
	}
	
	/**
	 * Each entry goes through setProperty, and because map keys are unique, every default is set
	 * exactly once.
	 */
	private void addMapToProperties(Map<String, String> props) {
		props.entrySet()
			 .stream()
			 .forEach(entry -> this.setProperty(entry.getKey(), entry.getValue()));
	}

}
