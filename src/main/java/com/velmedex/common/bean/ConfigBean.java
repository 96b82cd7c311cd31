/*
 * Holds the invite share title and description, filled by fastjson from the saved config JSON
 * through these setters, so the property names must match the JSON keys.
 */
package com.velmedex.common.bean;

public class ConfigBean {
    private String agentShareTitle;
    private String agentShareDes;

    public String getAgentShareTitle() {
        return agentShareTitle;
    }

    public void setAgentShareTitle(String agentShareTitle) {
        this.agentShareTitle = agentShareTitle;
    }

    public String getAgentShareDes() {
        return agentShareDes;
    }

    public void setAgentShareDes(String agentShareDes) {
        this.agentShareDes = agentShareDes;
    }
}
