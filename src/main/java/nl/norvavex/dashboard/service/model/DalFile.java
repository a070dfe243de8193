package nl.norvavex.dashboard.service.model;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

public class DalFile
{

	private String fileName;
	/**
	 * Map of chargingId's and their Chargings
	 */
	private Map<Integer, Charging> chargings = new THashMap<>();

	public DalFile(String fileName) {
		this();

		this.fileName = fileName;
	}

	public DalFile()
	{

	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public Map<Integer, Charging> getChargings() {
		return chargings;
	}
	
	public void setChargings(Map<Integer, Charging> chargings)
	{
		this.chargings = chargings;
	}
	
	/**
	 * Adds a measurement to the correct charging. Creates the charging when no charging exists for the measurement.
	 * @param msm The measurement.
	 */
	public void addMeasurement(Measurement msm){
		// Each charging's measurements get 1-based ids in insertion order, so the id is the
		// position in its charging. The id is set before the add because equals and hashCode
		// depend on it.
		if (!chargings.containsKey(msm.getChargingId())){
			this.chargings.put(msm.getChargingId(), new Charging(msm.getChargingId()));
		}
		
		int lastId = chargings.get(msm.getChargingId()).getMeasurements().size();
		msm.setId(lastId + 1);
		this.chargings.get(msm.getChargingId()).getMeasurements().add(msm);
	}
}
