package de.garrinor.xmljobs.job.domain;

import de.garrinor.domain.EntityBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Bildet einen Parameter für einen Job ab.
 * 
 * Ein JobParameter besteht aus einem Namen, einer Typdefinition (die auch die (De-)Seralisierung vornimmt) 
 * und einem Wert. Außerdem können Hinweise für die Anzeige (Rendering-Hints) definiert werden.
 *
 */
public class JobParameter extends EntityBase {

	private static final long serialVersionUID = -289383623294574814L;

	private String name;	
	private String displayName;
	private Object value;
	private String rejectedValue;
	private JobParameterType type;
	private List<JobParameterValidator> validators;	
	private List<String> errors;
	private Map<String, String> renderingHints;
	private boolean internalParameter = false; 
    
    public JobParameter() {
    	this.validators = new ArrayList<JobParameterValidator>();
    	this.errors = new ArrayList<String>();
    	this.renderingHints = new HashMap<String, String>();
	}

    /**
     * Validators and rendering hints are copied, but the errors list is shared with the source
     * until the next validate() or failed set assigns a new one. rejectedValue is not copied, so
     * the copy reports the typed value.
     */
    public JobParameter(JobParameter jobParameter) {
    	Assert.notNull(jobParameter, "JobParameter must not be null.");
    	this.setId(jobParameter.getId());
    	this.name = jobParameter.name;
    	this.displayName = jobParameter.displayName;
    	this.value = jobParameter.value;
    	this.type = jobParameter.type;
    	this.validators = new ArrayList<JobParameterValidator>(jobParameter.validators);
    	this.errors = jobParameter.errors;
    	this.renderingHints = new HashMap<String, String>(jobParameter.renderingHints);
    	this.internalParameter = jobParameter.internalParameter;
    }
    
	public JobParameter(String name, String value, JobParameterType type) {
		this(name, value, type, Collections.<JobParameterValidator>emptyList());
	}
	
	public JobParameter(String name, String displayName, String value, JobParameterType type) {
		this(name, displayName, value, type, 
				Collections.<JobParameterValidator>emptyList(), 
				Collections.<String, String>emptyMap(), false);
	}

	public JobParameter(String name, String value, JobParameterType type, List<JobParameterValidator> validators) {
		this(name, name, value, type, validators, Collections.<String, String>emptyMap(), false);
	}

	public JobParameter(String name, String displayName, String value, JobParameterType type, 
			List<JobParameterValidator> validators, Map<String, String> renderingHints, boolean internalParameter) {
		// this() runs first so the validator and error lists exist before setValue validates.
		this();
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		// Validators must be in place before setValue, because setting a value validates
		// immediately.
		this.validators.addAll(validators);
		setValue(value);
		// Copying the map keeps the caller's map, which may be the immutable empty map, from being
		// changed through getRenderingHints.
		this.renderingHints = new HashMap<String, String>(renderingHints);
		this.internalParameter = internalParameter;
	}

	/**
	 * Der technische Name, muss im Ausführungskontext eindeutig sein.
	 * 
	 * @return der Name des Parameters
	 */
	public String getName() {
		return name;
	}

	/**
	 * Der technische Name, muss im Ausführungskontext eindeutig sein.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Der Anzeigename des Parameters.
	 * 
	 * @return der Anzeigename, wenn einer gesetzt wurde, ansonsten der Name des Parameters
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Der Anzeigename des Parameters.
	 * 
	 * @param displayName der Name für die Anzeige
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Liefert den Parameterwert als String, bzw. den zuletzt abgelehnten Wert, falls vorhanden.
	 * 
	 * @return das Ergebnis der <code>type.toString</code> Methode
	 */
	public String getValue() {
		// The raw text that failed to parse is returned until a valid value is set.
		if (rejectedValue != null) {
			return rejectedValue;
		} else {
			return type.toString(value);
		}
	}

	/**
	 * Setzt den Wert des Parameters basierend auf dem String-Repräsentation,
	 * mit der Hilfe der Methode <code>type.fromString</code>. 
	 * 
	 * Bei fehlgeschlagener Deserialisierung wird entsprechende ein
	 * Fehler im Feld errors hinterlegt.
	 * 
	 * Die Validierung wird direkt durchgeführt und bei 
	 * Validierungsfehlern im errors Feld hinterlegt.
	 * 
	 * @param value die String-Definition
	 */
	public void setValue(String value) {
		// On failure the previous object value is kept. Only rejectedValue and a single type error
		// are set, and the type error replaces any validation errors.
		try {
			setObjectValue(type.fromString(value));
			validate();
		} catch (Exception e) {
			rejectedValue = value;
			errors = new ArrayList<String>();
			errors.add(String.format("Der Parameter entspricht nicht dem definierten Typ (%s).", getTypeName()));
		}		
	}

	/**
	 * Liefert den Parameterwert als Objekt, also direkt im für JobExecutoren definierten Typ.
	 * 
	 * {@link JobParameter#setObjectValue(Object)}
	 * 
	 * @return der objekt-Wert
	 */
	public Object getObjectValue() {
		return value;
	}

	/**
	 * Setzt den Wert des Parameters basierend in einem direkten Wert im
	 * für JobExecutoren definierten Typ.
	 * 
	 * {@link JobParameter#getObjectValue()}
	 * 
	 * Die Validierung wird direkt durchgeführt und bei 
	 * Validierungsfehlern im errors Feld hinterlegt.
	 * 
	 * @param value die Objekt-Definition
	 */
	public void setObjectValue(Object value) {
		// Clearing rejectedValue lets getValue show the new typed value again.
		this.value = value;
		this.rejectedValue = null;
		validate();
	}

	/**
	 * Liefert einen Wert für die Persistierung des JobParameter, also einen String
	 * mit der Hilfe der Methode <code>type.toPersistent</code>.
	 * 
	 * @return das Ergebnis der <code>type.toPersistent</code> Methode
	 */
	public String getPersistentValue() {
		return type.toPersistent(getObjectValue());
	}

	/**
	 * Setzt den Wert des Parameters basierend in einem direkten Wert im
	 * für JobExecutoren definierten Typ mit der Hilfe der Methode <code>type.fromPersistent</code>.
	 * 
	 * Bei fehlgeschlagener Deserialisierung wird entsprechende ein
	 * Fehler im Feld errors hinterlegt.
	 * 
	 * Die Validierung wird direkt durchgeführt und bei 
	 * Validierungsfehlern im errors Feld hinterlegt.
	 * 
	 * @param persistentValue Persistierte Definition
	 */
	public void setPersistentValue(String persistentValue) {
		// Unlike setValue, a failed load records no rejectedValue, so getValue keeps showing the
		// previous value. For PASSWORD a separate message asks for the password to be saved again.
		try {
			setObjectValue(type.fromPersistent(persistentValue));
		} catch (Exception e) {
			errors = new ArrayList<String>();
			if (type == JobParameterType.PASSWORD) {
				errors.add(String.format("Der Passwort-Parameter konnte nicht entschlüsselt werden. " +
						"Möglicherweise wurde der Schlüssel geändert. Bitte speichern sie das Passwort erneut.", getTypeName()));
			} else {
				errors.add(String.format("Der Parameter entspricht nicht dem definierten Typ (%s).", getTypeName()));
			}
		}
	}

	public JobParameterType<?> getType() {
		return type;
	}
	
	public String getTypeName() {
		return type.toString();
	}
	
	public void setTypeName(String typeName) {
		type = JobParameterType.findByName(typeName);
	}
	
	public List<JobParameterValidator> getValidators() {
		// Returns a copy, so changing it does not affect the validators used by validate.
		return new ArrayList<JobParameterValidator>(validators);
	}

	public void setValidators(List<JobParameterValidator> validators) {
		this.validators = new ArrayList<JobParameterValidator>(validators);
	}
	
	public Map<String, String> getRenderingHints() {
		// Returns the live map, unlike getValidators.
		return renderingHints;
	}

	public void setRenderingHints(Map<String, String> renderingHints) {
		this.renderingHints = renderingHints;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JobParameter [name=");
		builder.append(name);
		builder.append(", value=");
		// Password values are masked in the text so they don't appear in logs.
		builder.append(type == JobParameterType.PASSWORD ? "***" : value);
		builder.append(", type=");
		builder.append(type);
		builder.append(", internalParameter=");
		builder.append(internalParameter);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Values are the typed objects, not strings. A name that appears twice keeps the later value.
	 */
	public static Map<String, Object> asNameValueMap(List<JobParameter> jobParameters) {
		Map<String, Object> jobParameterMap = new HashMap<String, Object>();
		for (JobParameter jobParameter: jobParameters) {
			jobParameterMap.put(jobParameter.name, jobParameter.getObjectValue());
		}
		return jobParameterMap;
	}

	/**
	 * Assigns a new list instead of clearing the old one, so lists handed out earlier by getErrors
	 * keep their content.
	 */
	private List<String> validate() {
		errors = new ArrayList<String>();
		for (JobParameterValidator validator : validators) {
			errors.addAll(validator.validate(this));
		}
		return errors;
	}

	public List<String> getErrors() {
		return errors;
	}

	public boolean isInternalParameter() {
		return internalParameter;
	}

	public void setInternalParameter(boolean internalParameter) {
		this.internalParameter = internalParameter;
	}
	
	
	
}
