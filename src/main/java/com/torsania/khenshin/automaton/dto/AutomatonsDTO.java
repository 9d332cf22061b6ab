/*
 * Root of an automaton document: its automatons (the first is run) and the payment, merchant,
 * endpoints and resource lists around them.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

/**
 * Only the automatons are list elements, so size, iteration and the equals and hashCode inherited
 * from ArrayList see just them; two documents with the same automatons compare equal whatever
 * their payment, merchant or resource fields hold.
 */
public class AutomatonsDTO extends ArrayList<AutomatonDTO> {

    /**
     * A fixed value, so the serialized form's version stays the same when fields are added or
     * removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field below starts null and stays null until its setter runs; each getter returns the
     * stored reference as it is, so callers must handle absent parts.
     */
    private AppVersionsDTO appVersions;
    private EndpointsDTO endpoints;
    private AppEndpointsDTO appEndpoints;
    private PaymentDataDTO payment;
    private MerchantDTO merchant;
    private BlockedResourcesDTO blockedResources;
    private OptionalResourcesDTO optionalResources;
    private MandatoryResourcesDTO mandatoryResources;
    /**
     * Uses the same key and value list type as an automaton's Params, so the same code can read
     * both.
     */
    private ParametersDTO debugParams;
    /**
     * Held as a plain string; nothing in this class checks or converts it.
     */
    private String suspicious;

    public AppVersionsDTO getAppVersions() {
        return appVersions;
    }

    public void setAppVersions(AppVersionsDTO appVersions) {
        this.appVersions = appVersions;
    }

    public EndpointsDTO getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(EndpointsDTO endpoints) {
        this.endpoints = endpoints;
    }

    public AppEndpointsDTO getAppEndpoints() {
        return appEndpoints;
    }

    public void setAppEndpoints(AppEndpointsDTO appEndpoints) {
        this.appEndpoints = appEndpoints;
    }

    public PaymentDataDTO getPayment() {
        return payment;
    }

    public void setPayment(PaymentDataDTO payment) {
        this.payment = payment;
    }

    public MerchantDTO getMerchant() {
        return merchant;
    }

    public void setMerchant(MerchantDTO merchant) {
        this.merchant = merchant;
    }

    public BlockedResourcesDTO getBlockedResources() {
        return blockedResources;
    }

    public void setBlockedResources(BlockedResourcesDTO blockedResources) {
        this.blockedResources = blockedResources;
    }

    public OptionalResourcesDTO getOptionalResources() {
        return optionalResources;
    }

    public void setOptionalResources(OptionalResourcesDTO optionalResources) {
        this.optionalResources = optionalResources;
    }

    public MandatoryResourcesDTO getMandatoryResources() {
        return mandatoryResources;
    }

    public void setMandatoryResources(MandatoryResourcesDTO mandatoryResources) {
        this.mandatoryResources = mandatoryResources;
    }

    public ParametersDTO getDebugParams() {
        return debugParams;
    }

    public void setDebugParams(ParametersDTO debugParams) {
        this.debugParams = debugParams;
    }

    public String getSuspicious() {
        return suspicious;
    }

    public void setSuspicious(String suspicious) {
        this.suspicious = suspicious;
    }
}
