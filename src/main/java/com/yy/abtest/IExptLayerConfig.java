package com.yy.abtest;

import com.yy.abtest.config.ExptConfig;

/**
 * A config manager: loads its cache, fetches from the server and answers look-ups.
 */
public interface IExptLayerConfig {
    void init();

    void getExperimentConfig();

    /**
     * Returns null when the key is unknown.
     */
    ExptConfig getExperiment(String key);
}
