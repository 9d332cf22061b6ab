/*
 * Builds a DataTableCell whose table is produced by a script run in the automaton's web client.
 * createCell marks the cell as last if no fields follow and sets its group. It wraps the code
 * snippet in a function stored under the key 'code' and sends the script. The callback turns the
 * returned map into a DataTable with JSONUtils.getDataTable and adds the cell to the form. On
 * failure it stops the automaton and reports the script.
 */
package com.torsania.khenshin.automaton.dto;

import android.util.Log;

import com.torsania.JSONUtils;
import com.torsania.khenshin.ExceptionReason;
import com.torsania.khenshin.activities.AutomataFormActivity;
import com.torsania.khenshin.automaton.JavaScriptResult;
import com.torsania.khenshin.widgets.DataTableCell;

import java.util.ListIterator;
import java.util.Map;

public class DataTableDTO extends FormFieldDTO {
	
	private static final String simpleName = DataTableDTO.class.getSimpleName();
	private String code;
	
	public String getCode() {
		return this.code;
	}
	
	public void setCode(String code){
		this.code = code;
	}

	@Override
	public void createCell(final ListIterator<FormFieldDTO> listIterator, final AutomataFormActivity context) {
		final DataTableCell cell = new DataTableCell();
		cell.setLast(!listIterator.hasNext());
		cell.group = this.getGroup();
		
		StringBuffer js = new StringBuffer("");

		js.append("var res = {};");
		
		// When code is null the script returns an empty object, so the callback finds no 'code'
		// entry.
		if(code != null){
			js.append("res['code'] = (function(){");
			js.append(code);
			js.append("})();");
		}
		
		js.append("return res;");
		
		JavaScriptResult r = new JavaScriptResult(this.getClass().getName()) {
			@Override
			public void onResult() {
				try {
					Map<?, ?> resultMap = this.getMapResult();
					cell.table = JSONUtils.getDataTable((Map<?,?>)resultMap.get("code"));
					// The cell is added only after its table is set, so a failed conversion leaves
					// the form without it.
					context.addFormField(cell, listIterator);				
				} catch (Exception e) {
					String stackTrace = Log.getStackTraceString(e);
					ExceptionReason exception = new ExceptionReason.Builder()
						.setCode(js.toString())
						.setStacktrace(stackTrace)
						.setMessage("Unable to parse DataTableCell data")
						.build();
					context.khenshin.automatonStopped("exception", exception);
				}
			}
        };

		context.khenshin.currentTask.automaton.webClient.evaluateKhenshinJavascript(js.toString(), false, r);
	}

}
