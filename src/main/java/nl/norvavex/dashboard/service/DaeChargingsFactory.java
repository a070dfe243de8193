/*
 * Builds chargings from the DAE file held by FileRepositoryService. produceLastChargings puts two
 * chargings, with ids 0 and 1, into a map keyed by id. Each charging gets four artificial
 * measurements taken from the DAE arrays of charging 1 or 2. Nothing is cached, so each call
 * builds new Charging and Measurement objects.
 */
package nl.norvavex.dashboard.service;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.norvavex.dashboard.service.model.Charging;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.Measurement;

/**
 * Produces pseudo-chargings from artificial measurements based on the DAE file.
 */
public class DaeChargingsFactory {

    public static Map<Integer, Charging> produceLastChargings() {
        Map<Integer, Charging> chargings = new THashMap<>();
        setupChargings()
                .stream()
                .forEach(charging -> chargings.put(charging.getId(), charging));
        return chargings;
    }

    private static List<Charging> setupChargings() {
        List<Charging> chargings = new ArrayList<>();

        for (int i = 0; i < 2; i++) {

            // Charging id i is paired with DAE charging i + 1, so charging 0 holds the charging-1
            // arrays and charging 1 the charging-2 arrays.
            Charging charging = new Charging(i);
            charging.getMeasurements().addAll(setupMeasurements(i + 1));
            chargings.add(charging);

        }

        return chargings;
    }

    private static List<Measurement> setupMeasurements(int chargingId) {
        List<Measurement> measurements = new ArrayList<>();
        // The repository's DAE file is read on every call, so a newly imported file is used.
        DaeFile dae = FileRepositoryService.getInstance().getDaeFile();

        short[] temps;
        int[] currents;
        int[] voltages;
        short profile;

        // A DAE file must be loaded, since dae is used without a null check. Any id other than 1
        // or 2 gets four zero readings and profile 0, an id setupChargings never passes.
        switch (chargingId) {

            case 1:
                temps = dae.getCharging1Temperatures();
                currents = dae.getCharging1Currents();
                voltages = dae.getCharging1Voltages();
                profile = dae.getCharging1Profile();
                break;

            case 2:
                temps = dae.getCharging2Temperatures();
                currents = dae.getCharging2Currents();
                voltages = dae.getCharging2Voltages();
                profile = dae.getCharging2Profile();
                break;

            default:
                temps = new short[]{0, 0, 0, 0};
                currents = new int[]{0, 0, 0, 0};
                voltages = new int[]{0, 0, 0, 0};
                profile = 0;
        }

        // Reads indexes 0 to 3, so each DAE array must hold at least four values; measurement ids
        // run 1 to 4 and all share one profile.
        for (int i = 0; i < 4; i++) {
            Measurement currentMsm = new Measurement();

            currentMsm.setArtificial(true);
            currentMsm.setId(i + 1);
            currentMsm.setTemperatureC(temps[i]);
            currentMsm.setVoltageMv(voltages[i]);
            currentMsm.setCurrentMa(currents[i]);
            currentMsm.setProfile(profile);

            measurements.add(currentMsm);
        }

        return measurements;
    }

}
