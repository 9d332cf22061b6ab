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
}
