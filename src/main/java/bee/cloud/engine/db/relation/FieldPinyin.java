/*
 * Holds the pinyin settings for a field: the target field name, a length that defaults to 16, and
 * a first-letter flag.
 */
package bee.cloud.engine.db.relation;

public class FieldPinyin {
	
	private String fieldName;
	
	private int length = 16;
	
	private boolean firstLatter;

	/**
	 * Only the text before the first | is kept; length stays 16 and the flag stays false.
	 */
	public FieldPinyin(String option){
		String[] tmp = option.trim().split("\\|");
		this.fieldName = tmp[0];
	}
	
	public FieldPinyin(String fieldName, int length, boolean firstLatter){
		this.fieldName = fieldName;
		this.length = length > 0? length:16;
		this.firstLatter = firstLatter;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getLength() {
		return length;
	}

	public boolean isFirstLatter() {
		return firstLatter;
	}

}
