package cz.talberia.colman.model.watchdog;

/** A watchdog real estate that builds its own technical key. */
public interface WatchdogTechnicalKeyGenerator {

    String getTechnicalKey();
}
