package cz.talberia.colman.model.watchdog;

public interface WatchdogTechnicalKeyGenerator {

    String getTechnicalKey();
}
