/*
 * Carries the state of one automaton run: the automaton, amount, currency, receiver and URL
 * details, parameters, and values kept between steps. It is also a Context through
 * KhenshinContextWrapper. Public fields are open to any caller. The package-private ones can be
 * read and set only from within this package.
 */
package com.torsania.khenshin;

import android.content.Context;

import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.domain.Currency;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Task extends KhenshinContextWrapper {

    public Automaton automaton;
    public BigDecimal amount;
    /**
     * Starts as an empty HashMap, never null, so callers can put values without checking for null.
     */
    public Map<String, String> persistantValues = new HashMap<>();
    public Parameters parameters;

    public String name;
    public String externalId;
    public String returnUrl;
    public String cancelUrl;
    public String imageUrl;
    public String lastMeaninfulAction;
    public Currency currency;
    public String receiverName;
    public String receiverImage;
    public String primaryColor;
    public String secondaryColor;
    public String subject;
    public String contract;
    public WorkerType workerType;
    public String paymentExternalId;

    public String technologyInsideURL;
    public String certificateFingerprint;

    /**
     * No access modifier, so only classes in com.torsania.khenshin can read or set these
     * fields.
     */
    String automatonId;
    String intentUrl;
    String failureReason;
    String layoutResource;
    String resultMessage;
    boolean forceUpdate;
    String actionName;

    public Task(Khenshin khenshin, Context baseContext) {
        super(khenshin, baseContext);
    }

    public static Task getEmpty(Khenshin khenshin, Context baseContext) {
        Task task = new Task(khenshin, baseContext);
        // The Task is built before the Automaton, because Automaton.getEmpty receives this task,
        // and the automaton is then stored back on it.
        task.automaton = Automaton.getEmpty(khenshin, baseContext, task);
        return task;
    }

    // The setters TaskParser fills a new task with.
    public void setContract(String contract) {
        this.contract = contract;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }

    public void setCertificateFingerprint(String certificateFingerprint) {
        this.certificateFingerprint = certificateFingerprint;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setWorkerType(WorkerType workerType) {
        this.workerType = workerType;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setIntentUrl(String intentUrl) {
        this.intentUrl = intentUrl;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public void setLayoutResource(String layoutResource) {
        this.layoutResource = layoutResource;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setPaymentExternalId(String paymentExternalId) {
        this.paymentExternalId = paymentExternalId;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setReceiverImage(String receiverImage) {
        this.receiverImage = receiverImage;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setTechnologyInsideURL(String technologyInsideURL) {
        this.technologyInsideURL = technologyInsideURL;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAutomaton(Automaton automaton) {
        this.automaton = automaton;
    }
}
