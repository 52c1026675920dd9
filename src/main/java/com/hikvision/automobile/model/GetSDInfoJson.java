/*
 * Fastjson bean for the msg 100 reply; the two int sizes stay 0 when their keys are absent, which
 * differs from the -1 and -2 markers.
 */
package com.hikvision.automobile.model;

/**
 * Reply to msg 100 (SD card info), sizes in MB; -1/-1 means no card, -2/-2 a card too small.
 */
public class GetSDInfoJson {
    private int total_space;
    private int free_space;
    /**
     * residual_life and health_status are kept as strings, and are null when the reply lacks them.
     */
    private String residual_life;
    private String health_status;

    public int getTotal_space() {
        return total_space;
    }

    public void setTotal_space(int total_space) {
        this.total_space = total_space;
    }

    public int getFree_space() {
        return free_space;
    }

    public void setFree_space(int free_space) {
        this.free_space = free_space;
    }

    public String getResidual_life() {
        return residual_life;
    }

    public void setResidual_life(String residual_life) {
        this.residual_life = residual_life;
    }

    public String getHealth_status() {
        return health_status;
    }

    public void setHealth_status(String health_status) {
        this.health_status = health_status;
    }
}
