/*
 * Lists order states, each with a text label. fromString matches a label ignoring case and returns
 * NULL for null or unknown text, and toString returns the label.
 */
package tools.taxi.indigo;

public enum OrderState {
	NULL("null"), ACCEPTED("ACCEPTED"), WAITTAXOPEN("WAITTAXOPEN"), WAITTAXOPENOK(
			"WAITTAXOPENOK"), INRUN("INRUN"), PAUSED("PAUSED"), FINISHED(
			"FINISHED");

	private String label;

	private OrderState(String label) {
		if (label.equals(""))
			this.label = "null";
		else
			this.label = label;
	}

	/**
	 * Возвращает соответствующий лейблу тайпкод.
	 */
	public static OrderState fromString(String label) {
		if (label != null)
			for (OrderState type : OrderState.values()) {
				if (label.equalsIgnoreCase(type.label)) {
					return type;
				}
			}
		return NULL;
	}

	public String toString() {
		return label;
	}
}
