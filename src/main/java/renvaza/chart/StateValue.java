/*
 * A table cell whose state code, fixed at construction, selects which field of an alarm
 * formatValue turns into text. The TYPE_* constants are those codes, and lookupFontName gives
 * translated cells the font configured for the current language.
 */
package renvaza.chart;

import renvaza.RenvaZa;
import renvaza.alarm.Alarm;
import renvaza.alarm.DisplayTimestamp;
import renvaza.alarm.MessageTemplate;
import renvaza.loader.VisuLoader;

public class StateValue extends TableCell {
	private int state;
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_TIME = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_NUMBER_ZERO = 4;
	public static final int TYPE_TRANSLATED = 5;
	public static final int TYPE_PRIORITY = 6;
	public static final int TYPE_STATE = 7;
	public static final int TYPE_UNIT = 8;
	public static final int TYPE_COMMENT = 9;
	public static final int TYPE_NUMBER_TWO = 10;
	public static final int TYPE_NUMBER_THREE = 11;
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	StateValue(String text, int width, int columnIndex, ScrollableTable table, int stateCode, String horizontalAlign, String verticalAlign, boolean useColumnAlignment) {
		super(text, width, columnIndex, table, horizontalAlign, verticalAlign, useColumnAlignment);
		state = stateCode;
	}

	public int getState() {
		return state;
	}

	/**
	 * Only the translated type yields a font name: the language font of the current visualisation looked
	 * up by the trimmed current language; every other type returns null.
	 */
	public String lookupFontName() {
		String result = null;
		if (state == TYPE_TRANSLATED) {
			String language = VisuLoader.getCurrentLanguage().trim();
			result = (String)VisuLoader.getCurrentVisu().getLanguageFonts().get(language);
		}
		return result;
	}

	public String formatValue(Alarm alarm) {
		String text = "";

		// Image cells and unknown codes return the empty string; the numeric types print with
		// Double.toString and read alarm values 0, 2 or 3.
		switch (state) {
			case TYPE_IMAGE :
				break;
			case TYPE_DATE :
				text = new DisplayTimestamp(alarm.getTime()).getDateText();
				break;
			case TYPE_TIME :
				text = new DisplayTimestamp(alarm.getTime()).getTimeText();
				break;
			case TYPE_TEXT :
				text = alarm.getText();
				break;
			case TYPE_NUMBER_ZERO :
				text = Double.toString(alarm.getValue(0));
				break;
			case TYPE_TRANSLATED :
				// The raw text goes through MessageTemplate only when the data manager enables
				// templates; otherwise it is shown as stored.
				text = alarm.getRawText();
				if (RenvaZa.getInstance().getDataManager().isTemplateEnabled()) {
					MessageTemplate temp = new MessageTemplate(text, alarm);
					text = temp.render(false);
				}
				break;
			case TYPE_PRIORITY :
				text = Integer.toString(alarm.getPriority());
				break;
			case TYPE_STATE :
				text = alarm.getStateName();
				break;
			case TYPE_UNIT :
				text = alarm.getAlarmClass().toString();
				break;
			case TYPE_COMMENT :
				text = alarm.getComment();
				break;
			case TYPE_NUMBER_TWO :
				text = Double.toString(alarm.getValue(2));
				break;
			case TYPE_NUMBER_THREE :
				text = Double.toString(alarm.getValue(3));
				break;
		}
		return text;
	}

	public String getKind() {
		return "State";
	}
}
