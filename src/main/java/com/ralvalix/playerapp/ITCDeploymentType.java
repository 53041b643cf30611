package com.ralvalix.playerapp;

import com.parse.ParseObject;

/**
 * The deployment map of a pairing. Every pairing query includes deploymentType; an absent key
 * still leaves the name and description empty rather than throwing.
 */
public class ITCDeploymentType {

    public final String deploymentName;
    public final String deploymentDescription;
    public final ParseObject parseSelf;

    public ITCDeploymentType(ParseObject deploymentType)
    {
        deploymentName = deploymentType.containsKey("deploymentName") ? deploymentType.getString("deploymentName") : "";
        deploymentDescription = deploymentType.containsKey("deploymentDescription") ? deploymentType.getString("deploymentDescription") : "";
        parseSelf = deploymentType;
    }
}
