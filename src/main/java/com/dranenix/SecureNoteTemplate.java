package com.dranenix;

import java.util.List;

// A custom secure-note template from the vault: id, title and its fields (type, text, options).
public class SecureNoteTemplate {
	private String id, title;
	private List<SecureNoteTemplateField> fields;

	public static class SecureNoteTemplateField {
		private String type, text, options;

		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public String getOptions() { return options; }
		public void setOptions(String options) { this.options = options; }
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public List<SecureNoteTemplateField> getFields() { return fields; }
	public void setFields(List<SecureNoteTemplateField> fields) { this.fields = fields; }
}
