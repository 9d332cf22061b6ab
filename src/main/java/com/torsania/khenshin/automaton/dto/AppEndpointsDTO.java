/*
 * Groups five app endpoint settings: operation cancel, complete, failure and delayed, plus
 * pre-authorization. Each is an AppEndpointDTO carrying its params string. Every field starts null
 * and stays so until its setter is called, so readers must expect a null endpoint.
 */
package com.torsania.khenshin.automaton.dto;

public class AppEndpointsDTO {
	/**
	 * Declared in one statement, so all five share the private modifier and the AppEndpointDTO
	 * type.
	 */
	private AppEndpointDTO notifyOperationCancel, notifyOperationComplete, notifyOperationFailure, notifyPreAuthorization, notifyOperationDelayed;

	public AppEndpointDTO getNotifyOperationCancel() {
		return notifyOperationCancel;
	}

	public void setNotifyOperationCancel(AppEndpointDTO notifyOperationCancel) {
		this.notifyOperationCancel = notifyOperationCancel;
	}

	public AppEndpointDTO getNotifyOperationComplete() {
		return notifyOperationComplete;
	}

	public void setNotifyOperationComplete(AppEndpointDTO notifyOperationComplete) {
		this.notifyOperationComplete = notifyOperationComplete;
	}

	public AppEndpointDTO getNotifyOperationFailure() {
		return notifyOperationFailure;
	}

	public void setNotifyOperationFailure(AppEndpointDTO notifyOperationFailure) {
		this.notifyOperationFailure = notifyOperationFailure;
	}

	public AppEndpointDTO getNotifyPreAuthorization() {
		return notifyPreAuthorization;
	}

	public void setNotifyPreAuthorization(AppEndpointDTO notifyPreAuthorization) {
		this.notifyPreAuthorization = notifyPreAuthorization;
	}

	public AppEndpointDTO getNotifyOperationDelayed() {
		return notifyOperationDelayed;
	}

	public void setNotifyOperationDelayed(AppEndpointDTO notifyOperationDelayed) {
		this.notifyOperationDelayed = notifyOperationDelayed;
	}
}
