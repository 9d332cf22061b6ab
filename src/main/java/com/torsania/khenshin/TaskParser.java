/*
 * Turns an XML automaton description into a runnable Task and delivers it through two abstract
 * callbacks. parseAutomaton hands the source text and a WebClient to an AsyncTask, which parses
 * them off the main thread with automatonsReader. It copies endpoints, payment, merchant and
 * currency data into a new Task, then builds an Automaton whose named actions and tests come from
 * the parsed actions. Each form action's embedded XML is parsed again with formReader. Shared
 * Khenshin state (source, versions, resources, debug parameters) is updated along the way, and the
 * result reaches onSuccess or onFailure on the main thread.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torsania.khenshin.automaton.Automaton;
import com.torsania.khenshin.automaton.JavascriptLibrary;
import com.torsania.khenshin.automaton.Parameters;
import com.torsania.khenshin.automaton.Test;
import com.torsania.khenshin.automaton.WebClient;
import com.torsania.khenshin.automaton.action.Action;
import com.torsania.khenshin.automaton.action.ErrorAction;
import com.torsania.khenshin.automaton.action.FormAction;
import com.torsania.khenshin.automaton.action.JavaScriptAction;
import com.torsania.khenshin.automaton.action.URLAction;
import com.torsania.khenshin.automaton.action.UserAction;
import com.torsania.khenshin.automaton.dto.ActionDTO;
import com.torsania.khenshin.automaton.dto.AlertErrorActionDTO;
import com.torsania.khenshin.automaton.dto.AlternativeActionDTO;
import com.torsania.khenshin.automaton.dto.AlternativeActionsDTO;
import com.torsania.khenshin.automaton.dto.AppEndpointDTO;
import com.torsania.khenshin.automaton.dto.AppEndpointsDTO;
import com.torsania.khenshin.automaton.dto.AppVersionDTO;
import com.torsania.khenshin.automaton.dto.AppVersionsDTO;
import com.torsania.khenshin.automaton.dto.AutomatonDTO;
import com.torsania.khenshin.automaton.dto.AutomatonsDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourceDTO;
import com.torsania.khenshin.automaton.dto.BlockedResourcesDTO;
import com.torsania.khenshin.automaton.dto.CheckBoxDTO;
import com.torsania.khenshin.automaton.dto.ChoiceSelectorFieldDTO;
import com.torsania.khenshin.automaton.dto.ColorsDTO;
import com.torsania.khenshin.automaton.dto.CoordinatesFieldDTO;
import com.torsania.khenshin.automaton.dto.CreditCardFieldDTO;
import com.torsania.khenshin.automaton.dto.CurrencyDTO;
import com.torsania.khenshin.automaton.dto.DataDTO;
import com.torsania.khenshin.automaton.dto.DataTableDTO;
import com.torsania.khenshin.automaton.dto.EndpointsDTO;
import com.torsania.khenshin.automaton.dto.FieldsDTO;
import com.torsania.khenshin.automaton.dto.FormActionDTO;
import com.torsania.khenshin.automaton.dto.FormDTO;
import com.torsania.khenshin.automaton.dto.FormDataDTO;
import com.torsania.khenshin.automaton.dto.HeaderCheckboxDTO;
import com.torsania.khenshin.automaton.dto.ImageChallengeDTO;
import com.torsania.khenshin.automaton.dto.ImageKeyboardDTO;
import com.torsania.khenshin.automaton.dto.ImageMapSelectFieldDTO;
import com.torsania.khenshin.automaton.dto.ImagesDTO;
import com.torsania.khenshin.automaton.dto.JavascriptDTO;
import com.torsania.khenshin.automaton.dto.JavascriptsDTO;
import com.torsania.khenshin.automaton.dto.JsActionDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourceDTO;
import com.torsania.khenshin.automaton.dto.MandatoryResourcesDTO;
import com.torsania.khenshin.automaton.dto.MapSelectFieldDTO;
import com.torsania.khenshin.automaton.dto.MerchantDTO;
import com.torsania.khenshin.automaton.dto.MessagesDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourceDTO;
import com.torsania.khenshin.automaton.dto.OptionalResourcesDTO;
import com.torsania.khenshin.automaton.dto.ParameterDTO;
import com.torsania.khenshin.automaton.dto.ParametersDTO;
import com.torsania.khenshin.automaton.dto.PaymentDataDTO;
import com.torsania.khenshin.automaton.dto.ProgressDTO;
import com.torsania.khenshin.automaton.dto.RutFieldDTO;
import com.torsania.khenshin.automaton.dto.SelectFieldDTO;
import com.torsania.khenshin.automaton.dto.SeparatorDTO;
import com.torsania.khenshin.automaton.dto.SwitchDTO;
import com.torsania.khenshin.automaton.dto.TestDTO;
import com.torsania.khenshin.automaton.dto.TestsDTO;
import com.torsania.khenshin.automaton.dto.TextFieldDTO;
import com.torsania.khenshin.automaton.dto.URLActionDTO;
import com.torsania.khenshin.automaton.dto.UserActionDTO;
import com.torsania.khenshin.automaton.dto.WebpayCreditCardFieldDTO;
import com.torsania.khenshin.automaton.dto.WebpayDebitCardFieldDTO;
import com.torsania.khenshin.domain.Currency;
import com.sjl.dsl4xml.DocumentReader;
import com.sjl.dsl4xml.SAXDocumentReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply only the two callbacks; all parsing and object building is final here, so one
 * parse per parseAutomaton call reports through exactly one of them.
 */
public abstract class TaskParser extends KhenshinContextWrapper
{
    /**
     * Declarative SAX mapping for the root Automatons document: each tag(...) names an XML
     * element, and the class argument is the DTO built for it. to(...) maps repeated or nested
     * child elements into a collection-like DTO, and with(...) maps simple child elements to
     * properties. The Blocked/Optional/MandatoryResource entries take their text content through
     * withPCDataMappedTo("value"). Only elements listed here reach the DTOs, so a new element in
     * the XML must be added to this tree before any getter can see it.
     */
    private DocumentReader<AutomatonsDTO> automatonsReader = SAXDocumentReader.mappingOf("Automatons", AutomatonsDTO.class).to(
                SAXDocumentReader.tag("Automaton", AutomatonDTO.class).to(SAXDocumentReader.tag("ExternalId"), SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Name"), SAXDocumentReader.tag("ImageURL"),
                        SAXDocumentReader.tag("Colors", ColorsDTO.class).with(SAXDocumentReader.tag("Primary"), SAXDocumentReader.tag("Secondary")),
                        SAXDocumentReader.tag("TechnologyInsideImageURL"), SAXDocumentReader.tag("FollowPopups"), SAXDocumentReader.tag("UploadAllCheckpoints"),
                        SAXDocumentReader.tag("SyncNotifyOperationComplete"), SAXDocumentReader.tag("Type"), SAXDocumentReader.tag("UserAgent"),
                        SAXDocumentReader.tag("Action", ActionDTO.class).with(
                                SAXDocumentReader.tag("Name"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("TestImmediatly"), SAXDocumentReader.tag("NotifyPreTransaction"),
                                SAXDocumentReader.tag("URLAction", URLActionDTO.class).with(SAXDocumentReader.tag("Address")),
                                SAXDocumentReader.tag("JsAction", JsActionDTO.class).with(SAXDocumentReader.tag("Code")),
                                SAXDocumentReader.tag("FormAction", FormActionDTO.class).with(SAXDocumentReader.tag("Form"), SAXDocumentReader.tag("UseFormValuesCode"), SAXDocumentReader.tag("RememberValues")),
                                SAXDocumentReader.tag("AlertErrorAction", AlertErrorActionDTO.class).with(SAXDocumentReader.tag("Title"), SAXDocumentReader.tag("Message"), SAXDocumentReader.tag("Retry"), SAXDocumentReader.tag("Code")),
                                SAXDocumentReader.tag("UserAction", UserActionDTO.class).with(SAXDocumentReader.tag("Message")),
                                SAXDocumentReader.tag("Tests", TestsDTO.class).to(
                                        SAXDocumentReader.tag("Test", TestDTO.class).with(SAXDocumentReader.tag("UUID"), SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("NextState"),
                                                SAXDocumentReader.tag("Delayed"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("Error"), SAXDocumentReader.tag("Warning"), SAXDocumentReader.tag("Message")))
                        ),
                        SAXDocumentReader.tag("Javascripts", JavascriptsDTO.class).to(
                                SAXDocumentReader.tag("Javascript", JavascriptDTO.class).with(SAXDocumentReader.tag("LibId"), SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Name"), SAXDocumentReader.tag("Comment"), SAXDocumentReader.tag("VersionNumber"))
                        ),
                        SAXDocumentReader.tag("Params", ParametersDTO.class).to(
                                SAXDocumentReader.tag("Param", ParameterDTO.class).with(SAXDocumentReader.tag("Key"), SAXDocumentReader.tag("Value"))
                        )
                ),
                SAXDocumentReader.tag("Payment", PaymentDataDTO.class).with(
                        SAXDocumentReader.tag("ExternalId"), SAXDocumentReader.tag("Developer"), SAXDocumentReader.tag("RetryEnabled"), SAXDocumentReader.tag("Subject"), SAXDocumentReader.tag("Amount"),
                        SAXDocumentReader.tag("Currency", CurrencyDTO.class).with(SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("SymbolLeft"), SAXDocumentReader.tag("SymbolRight"), SAXDocumentReader.tag("DecimalPlaces"))
                ),
                SAXDocumentReader.tag("Merchant", MerchantDTO.class).with(SAXDocumentReader.tag("Name"),SAXDocumentReader.tag("Images", ImagesDTO.class).with(SAXDocumentReader.tag("Small"), SAXDocumentReader.tag("Medium"), SAXDocumentReader.tag("Big"))),
                SAXDocumentReader.tag("AppVersions", AppVersionsDTO.class).to(SAXDocumentReader.tag("Android", AppVersionDTO.class).with(SAXDocumentReader.tag("Version"),SAXDocumentReader.tag("Url"))),
                SAXDocumentReader.tag("Endpoints", EndpointsDTO.class).to(SAXDocumentReader.tag("Contract"), SAXDocumentReader.tag("ReturnURL"), SAXDocumentReader.tag("CancelURL")),
                SAXDocumentReader.tag("AppEndpoints", AppEndpointsDTO.class).to(
                        SAXDocumentReader.tag("NotifyOperationCancel", AppEndpointDTO.class).with(SAXDocumentReader.tag("Params")),
                        SAXDocumentReader.tag("NotifyOperationComplete", AppEndpointDTO.class).with(SAXDocumentReader.tag("Params")),
                        SAXDocumentReader.tag("NotifyOperationFailure", AppEndpointDTO.class).with(SAXDocumentReader.tag("Params")),
                        SAXDocumentReader.tag("NotifyOperationDelayed", AppEndpointDTO.class).with(SAXDocumentReader.tag("Params")),
                        SAXDocumentReader.tag("NotifyPreAuthorization", AppEndpointDTO.class).with(SAXDocumentReader.tag("Params"))
                ),
                SAXDocumentReader.tag("BlockedResources", BlockedResourcesDTO.class).to(
                        SAXDocumentReader.tag("BlockedResource", BlockedResourceDTO.class).withPCDataMappedTo("value")
                ),
                SAXDocumentReader.tag("OptionalResources", OptionalResourcesDTO.class).to(
                        SAXDocumentReader.tag("OptionalResource", OptionalResourceDTO.class).withPCDataMappedTo("value")
                ),
                SAXDocumentReader.tag("MandatoryResources", MandatoryResourcesDTO.class).to(
                        SAXDocumentReader.tag("MandatoryResource", MandatoryResourceDTO.class).withPCDataMappedTo("value")
                ),
                SAXDocumentReader.tag("DebugParams", ParametersDTO.class).to(
                        SAXDocumentReader.tag("Param", ParameterDTO.class).with(SAXDocumentReader.tag("Key"), SAXDocumentReader.tag("Value"))
                ),
                SAXDocumentReader.tag("Suspicious")
            );

    /**
     * Second mapping, used only for the Form payload carried as text inside a FormAction. It
     * covers the screen messages, the alternative actions and the field list, where each field
     * kind is its own element and DTO class. Several field kinds nest a FormData/Data list whose
     * Code, Selector and Frame children vary per kind; ImageMapSelect and WebpayCreditCard read
     * only Code.
     */
    private DocumentReader<FormDTO> formReader = SAXDocumentReader.mappingOf("Form", FormDTO.class).to(
                SAXDocumentReader.tag("Messages", MessagesDTO.class).to(
                        SAXDocumentReader.tag("PageTitle"),SAXDocumentReader.tag("Title"), SAXDocumentReader.tag("Info"),
                        SAXDocumentReader.tag("InfoData", FormDataDTO.class).to(
                                SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("Selector"), SAXDocumentReader.tag("Frame"))
                        ),
                        SAXDocumentReader.tag("Progress", ProgressDTO.class).with(SAXDocumentReader.tag("CurrentStep"), SAXDocumentReader.tag("TotalSteps")),
                        SAXDocumentReader.tag("ContinueLabel")
                ),
                SAXDocumentReader.tag("AlternativeActions", AlternativeActionsDTO.class).to(
                        SAXDocumentReader.tag("AlternativeAction", AlternativeActionDTO.class).to(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("ActionName"))
                ),
                SAXDocumentReader.tag("Fields", FieldsDTO.class).to(
                        SAXDocumentReader.tag("Rut", RutFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("Focused"), SAXDocumentReader.tag("MinLength"), SAXDocumentReader.tag("MaxLength"), SAXDocumentReader.tag("Group"), SAXDocumentReader.tag("HintCode")),
                        SAXDocumentReader.tag("Text", TextFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("Secure"), SAXDocumentReader.tag("Number"), SAXDocumentReader.tag("Decimal"), SAXDocumentReader.tag("Format"), SAXDocumentReader.tag("Prefix"), SAXDocumentReader.tag("Focused"), SAXDocumentReader.tag("MinLength"), SAXDocumentReader.tag("Email"), SAXDocumentReader.tag("MaxLength"), SAXDocumentReader.tag("Group"),SAXDocumentReader.tag("HintCode"),SAXDocumentReader.tag("MinValueCode"),SAXDocumentReader.tag("MaxValueCode"),SAXDocumentReader.tag("DefaultValueCode")),
                        SAXDocumentReader.tag("DataTable", DataTableDTO.class).with(SAXDocumentReader.tag("Code"),SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("Separator", SeparatorDTO.class).with(SAXDocumentReader.tag("Color"), SAXDocumentReader.tag("Height"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("Coordinates", CoordinatesFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Secure"), SAXDocumentReader.tag("Focused"), SAXDocumentReader.tag("MinLength"), SAXDocumentReader.tag("MaxLength"), SAXDocumentReader.tag("HintCode"), SAXDocumentReader.tag("FormData", FormDataDTO.class).to(SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("Selector"), SAXDocumentReader.tag("Frame"))), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("Select", SelectFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("DefaultIndex"), SAXDocumentReader.tag("FormData", FormDataDTO.class).to(SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("Selector"), SAXDocumentReader.tag("Frame"))), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("ChoiceSelector", ChoiceSelectorFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("Type"), SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("HintCode"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("ImageChallenge", ImageChallengeDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("Secure"), SAXDocumentReader.tag("Focused"), SAXDocumentReader.tag("MinLength"), SAXDocumentReader.tag("MaxLength"), SAXDocumentReader.tag("Number"), SAXDocumentReader.tag("ImageCode"), SAXDocumentReader.tag("RefererCode"), SAXDocumentReader.tag("FieldCount"), SAXDocumentReader.tag("FieldLength"), SAXDocumentReader.tag("Remember"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("ImageKeyboard", ImageKeyboardDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("Focused"), SAXDocumentReader.tag("ImageCode"), SAXDocumentReader.tag("RefererCode"), SAXDocumentReader.tag("FeedbackCode"), SAXDocumentReader.tag("ClickCode"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("ImageMapSelect", ImageMapSelectFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("FormData", FormDataDTO.class).to(SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"))), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("MapSelect", MapSelectFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("DefaultIndex"), SAXDocumentReader.tag("FormData", FormDataDTO.class).to(SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"), SAXDocumentReader.tag("Selector"),SAXDocumentReader.tag("Frame"))), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("CreditCard", CreditCardFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("WebpayCreditCard", WebpayCreditCardFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("FormData", FormDataDTO.class).to(SAXDocumentReader.tag("Data", DataDTO.class).with(SAXDocumentReader.tag("Code"))), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("WebpayDebitCard", WebpayDebitCardFieldDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Group")),
                        SAXDocumentReader.tag("CheckBox", CheckBoxDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Group"), SAXDocumentReader.tag("Mandatory"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("Checked")),
                        SAXDocumentReader.tag("Switch", SwitchDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Group"), SAXDocumentReader.tag("RequiredState"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("CheckedColor")),
                        SAXDocumentReader.tag("HeaderCheckbox", HeaderCheckboxDTO.class).with(SAXDocumentReader.tag("Id"), SAXDocumentReader.tag("Group"), SAXDocumentReader.tag("Mandatory"), SAXDocumentReader.tag("Label"), SAXDocumentReader.tag("LabelCode"), SAXDocumentReader.tag("Checked"), SAXDocumentReader.tag("Title"), SAXDocumentReader.tag("ItemsCode"), SAXDocumentReader.tag("BottomTextCode"))
                )
            );

    /**
     * Package-private, so only classes in this package can create parsers; both arguments go
     * straight to KhenshinContextWrapper, which supplies the khenshin field and getBaseContext
     * used below.
     */
    TaskParser(Khenshin khenshin, Context base) {
        super(khenshin, base);
    }

    /**
     * Returns at once; the result arrives later through onSuccess or onFailure. automationsSrc
     * must be the complete XML text, since it is wrapped in a StringReader and read in one pass.
     * params entries override automaton parameters with the same key.
     */
    public final void parseAutomaton(String automationsSrc, WebClient webClient, final Bundle params) {
        final String tag = "AutomatonParser";

        // The three type arguments are the input, progress and result types; progress is never
        // published, and a null Task result is the failure signal checked in onPostExecute.
        new AsyncTask<Object, Object, Task>() {
            @Override
            protected Task doInBackground(Object... origin) {
                LogWrapper.i(tag, "Starting parser");
                // Index 0 is the source and index 1 the WebClient, matching the order of the
                // arguments passed to execute at the end of this method.
                String src = (String) origin[0];
                // The raw source is stored on khenshin before parsing, so it is kept even when
                // parsing then fails.
                khenshin.setAutomatonsSource(src);
                WebClient webClient = (WebClient) origin[1];
                AutomatonsDTO automatons;
                try {
                    // Parsing runs synchronously here on the worker thread; the whole document is
                    // mapped into DTOs before any Task is built.
                    automatons = automatonsReader.read( new StringReader( src) );
                } catch (RuntimeException e) {
                    LogWrapper.i(tag, "Parser failed");
                    LogWrapper.e(tag, e.getMessage() +" Cause: " + e.getCause());
                    return null;
                }

                // Only the first AppVersions entry is used. The mapping declares a single Android
                // child, so that entry supplies the minimum version and the store URL.
                khenshin.setMinimunVersion(automatons.getAppVersions().get(0).getVersion());
                khenshin.setMarketUrl(automatons.getAppVersions().get(0).getUrl());

                Task task = new Task(khenshin, getBaseContext());
                // Only the first Automaton in the document is turned into a Task; any further
                // Automaton elements are parsed but ignored.
                AutomatonDTO automatonDTO = automatons.get(0);

                task.setContract(automatons.getEndpoints().getContract());
                task.setReturnUrl(automatons.getEndpoints().getReturnURL());
                task.setCancelUrl(automatons.getEndpoints().getCancelURL());
                task.setCertificateFingerprint("");
                task.setImageUrl(automatonDTO.getImageURL());
                task.setPrimaryColor(automatonDTO.getColors().getPrimary());
                task.setSecondaryColor(automatonDTO.getColors().getSecondary());
                task.setWorkerType(WorkerType.AUTOMATON);
                task.setFailureReason(automatons.getAppEndpoints().getNotifyOperationCancel().getParams());
                task.setIntentUrl(automatons.getAppEndpoints().getNotifyOperationComplete().getParams());
                task.setResultMessage(automatons.getAppEndpoints().getNotifyOperationFailure().getParams());
                task.setLayoutResource(automatons.getAppEndpoints().getNotifyPreAuthorization().getParams());
                task.setActionName(automatons.getAppEndpoints().getNotifyOperationDelayed().getParams());
                // Parameters are merged in two passes: first the values from the automaton's
                // Params, then the caller's Bundle. A later put for the same key replaces the
                // earlier one. For example, a Param with key amount and value 1 followed by a
                // Bundle entry amount=2 leaves amount=2.
                Parameters taskParameters = new Parameters();
                // Params is optional in the XML, so a missing element leaves the map with only the
                // Bundle values.
                if(automatonDTO.getParams() != null){
                    for (ParameterDTO parameterDTO : automatonDTO.getParams()){
                        taskParameters.put(parameterDTO.getKey(),parameterDTO.getValue());
                    }
                }
                for(String key: params.keySet()){
                    // Bundle.getString yields null both for absent keys and for values that are
                    // not strings, so only string-valued Bundle entries are copied.
                    if(params.getString(key) != null){
                        taskParameters.put(key,params.getString(key));
                    }
                }
                task.setParameters(taskParameters);
                task.setPaymentExternalId(automatons.getPayment().getExternalId());
                task.setForceUpdate(automatons.getPayment().isDeveloper());
                task.setReceiverName(automatons.getMerchant().getName());
                try{
                    // The amount text is parsed as a decimal; "1500.50" becomes 1500.50 with scale
                    // 2, while text such as "1.500,50" throws NumberFormatException and the amount
                    // falls back to zero.
                    task.setAmount(new BigDecimal(automatons.getPayment().getAmount()));
                }catch (NumberFormatException e) {
                    task.setAmount(BigDecimal.ZERO);
                }
                task.setSubject(automatons.getPayment().getSubject());
                task.setReceiverImage(automatons.getMerchant().getImages().getBig());
                // The currency DTO is copied field by field into the domain Currency, so the Task
                // holds no reference to the parsing DTOs for this value.
                Currency currency = new Currency();
                CurrencyDTO currencyDTO = automatons.getPayment().getCurrency();

                currency.setCode(currencyDTO.getCode());
                currency.setDecimalPlaces(currencyDTO.getDecimalPlaces());
                currency.setSymbolLeft(currencyDTO.getSymbolLeft());
                currency.setSymbolRight(currencyDTO.getSymbolRight());
                task.setCurrency(currency);
                task.setTechnologyInsideURL(automatonDTO.getTechnologyInsideImageURL());
                task.setExternalId(automatonDTO.getExternalId());
                task.setName(automatonDTO.getName());


                Automaton automaton = new Automaton(khenshin, getBaseContext());
                automaton.setTask(task);
                // RetryEnabled is applied only when a Payment element was parsed; otherwise the
                // Automaton keeps its own default.
                if(automatons.getPayment() != null) {
                    automaton.setRetryEnabled(automatons.getPayment().isRetryEnabled());
                }
                automaton.setId(automatonDTO.getId());
                automaton.setType(automatonDTO.getType());
                // Each declared script library is wrapped with the version code khenshin reports
                // for its Id. An IOException skips just that library and the loop goes on, so the
                // automaton can end up with fewer libraries than declared.
                for(JavascriptDTO javascriptDTO : automatonDTO.getJavascripts()){
                    try {
                        automaton.addJavascriptLibrary(new JavascriptLibrary(javascriptDTO,khenshin.getJavascriptLibVersionCode(javascriptDTO.getId(),true)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                automaton.setUserAgent(automatonDTO.getUserAgent());
                // The same WebClient instance is shared by the automaton and, below, by every
                // action it owns.
                automaton.setWebClient(webClient);
                automaton.setFollowPopups(automatonDTO.isFollowPopups());
                automaton.setUploadAllCheckpoints(automatonDTO.isUploadAllCheckpoints());
                automaton.setSyncNotifyOperationComplete(automatonDTO.isSyncNotifyOperationComplete());
                // The popup setting is read back from the automaton after being set, so the
                // WebClient and the automaton agree on it.
                webClient.setFollowPopups(automaton.isFollowPopups());

                Action action;

                // Actions are looked up by name, which is how Test next-state values are expected
                // to refer to them; the initial capacity is the number of parsed actions.
                Map<String, Action> actions = new HashMap<>(automatonDTO.getActions().size());
                FormDTO formDTO;
                for(ActionDTO actionDTO: automatonDTO.getActions()){

                    // An Action element may carry several action kinds, but the first non-null one
                    // in this order wins: URL, JavaScript, Form, AlertError, User. An element with
                    // none of them yields no Action.
                    if(actionDTO.getURLAction()!= null){
                        // The URL address and, below, the JavaScript code are trimmed, so
                        // whitespace around the element text in the XML is dropped.
                        action = new URLAction(khenshin, getBaseContext());
                        ((URLAction)action).setAddress(actionDTO.getURLAction().getAddress().trim());
                    }else if(actionDTO.getJsAction() != null){
                        action = new JavaScriptAction(khenshin, getBaseContext());
                        ((JavaScriptAction)action).setCode(actionDTO.getJsAction().getCode().trim());
                    }else if(actionDTO.getFormAction()!= null){
                        action = new FormAction(khenshin, getBaseContext());

                        // The Form element is a string containing a second XML document. It is
                        // parsed here with formReader on the same worker thread, once per form
                        // action.
                        try {
                            formDTO = formReader.read(new StringReader(actionDTO.getFormAction().getForm()));
                        } catch (RuntimeException e) {
                            LogWrapper.i(tag, "Parser failed");
                            LogWrapper.e(tag, e.getMessage() +" Cause: " + e.getCause());
                            return null;
                        }
                        ((FormAction)action).setForm(formDTO);
                        ((FormAction)action).setUseFormValuesCode(actionDTO.getFormAction().getUseFormValuesCode());
                        ((FormAction)action).setRememberValues(actionDTO.getFormAction().getRememberValues());
                    }else  if(actionDTO.getAlertErrorAction()!= null){
                        action = new ErrorAction(khenshin, getBaseContext());
                        ((ErrorAction)action).setTitle(actionDTO.getAlertErrorAction().getTitle());
                        ((ErrorAction)action).setMessage(actionDTO.getAlertErrorAction().getMessage());
                        ((ErrorAction)action).setRetry(actionDTO.getAlertErrorAction().isRetry());
                        ((ErrorAction)action).setCode(actionDTO.getAlertErrorAction().getCode());
                    }else if(actionDTO.getUserAction()!= null){
                        action = new UserAction(khenshin, getBaseContext());
                    }else{
                        // With no recognized kind, the action is skipped; its tests are still read
                        // below but never attached.
                        action = null;
                    }
                    if(action!= null){
                        action.setName(actionDTO.getName());
                        action.setLabel(actionDTO.getLabel());
                        action.setTestImmediatly(actionDTO.getTestImmediatly());
                        action.setNotifyPreTransaction(actionDTO.getNotifyPreTransaction());
                        // Keyed by name, so two actions with the same Name leave only the later
                        // one in the map.
                        actions.put(action.getName(),action);
                    }


                    // A fresh list is built for every action, so tests are never shared between
                    // actions; an action without Tests gets an empty list rather than null.
                    List<Test> tests = new ArrayList<>();
                    if (actionDTO.getTests() != null){
                        for (TestDTO testDTO : actionDTO.getTests()){
                            Test test = new Test();
                            test.setUUID(testDTO.getUUID());
                            test.setCode(testDTO.getCode());
                            test.setNextAction(testDTO.getNextState());
                            // A missing Delayed value is treated as false, so a test counts as
                            // delayed only when the XML says so.
                            test.setDelayed(testDTO.getDelayed() != null ?testDTO.getDelayed() : false);
                            test.setLabel(testDTO.getLabel());
                            test.setError(testDTO.getError());
                            test.setWarning(testDTO.getWarning());
                            test.setMessage(testDTO.getMessage());
                            tests.add(test);
                        }
                    }

                    // Tests, the owning automaton and the WebClient are attached after the tests
                    // are built. Every stored action ends up linked back to this automaton.
                    if(action!= null){
                        action.setTests(tests);
                        action.setAutomaton(automaton);
                        action.setWebClient(webClient);
                        actions.put(action.getName(),action);
                    }

                }

                // The full name-to-action map is handed over only after the loop, then the
                // automaton is attached to the task, so the task and automaton reference each
                // other.
                automaton.setActions(actions);
                task.setAutomaton(automaton);

                // equals is called on the literal, so a missing Suspicious element (null) gives
                // false without an exception; "True" or "yes" also give false.
                khenshin.setSuspicious("true".equals(automatons.getSuspicious())); // returns false if unexpected
                khenshin.setBlockedResources(automatons.getBlockedResources());
                khenshin.setOptionalResources(automatons.getOptionalResources());
                khenshin.setMandatoryResources(automatons.getMandatoryResources());

                // DebugParams become their own Parameters object on khenshin and are never merged
                // into the task parameters above. A missing element still sets an empty map,
                // replacing any earlier value.
                Parameters parameters = new Parameters();
                if(automatons.getDebugParams() != null){
                    for (ParameterDTO parameterDTO : automatons.getDebugParams()){
                        parameters.put(parameterDTO.getKey(),parameterDTO.getValue());
                    }
                }

                khenshin.setDebugParameters(parameters);
                LogWrapper.i(tag, "Finishing parser");
                // Reaching here means a complete Task; onPostExecute treats any non-null result as
                // success.
                return task;
            }

            @Override
            protected void onPostExecute(Task task) {
                // Runs on the main thread after doInBackground returns, so both callbacks are
                // always invoked on the main thread.
                if (task == null) {
                    onFailure(new TaskParserException());
                } else {
                    onSuccess(task);
                }
            }

            @Override
            protected void onCancelled() {
                // A cancelled task skips onPostExecute, so cancellation is reported here as a
                // parser failure, and subclasses still get exactly one callback.
                onFailure(new TaskParserException());
            }
        }.execute(automationsSrc, webClient);
    }

    /**
     * Called on the main thread with a Task whose automaton, actions and parameters are already
     * linked; onFailure receives a TaskParserException for both parse failure and cancellation.
     */
    protected abstract void onSuccess(Task task);
    protected abstract void onFailure(Throwable e);
}
