/*
 * Holds a name/value pair and converts lists of such pairs to and from a JSON array with Jackson.
 * The queue and history entries store their parameters only as this JSON text and rebuild the list
 * from it when read.
 */
package de.garrinor.xmljobs.job;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriorityJobParameter {

    private static final Logger log = LoggerFactory.getLogger(PriorityJobParameter.class);

    private String name;
    private Object value;

    public PriorityJobParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Priority param name: [" + name + "] with value: [" + value + "]";
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns null both for a null list and when Jackson fails, the failure being only logged. An
     * empty list gives the text [], and each element is written from getName and getValue as an
     * object with name and value keys.
     */
    public static String serializeParameters(List<PriorityJobParameter> parameterList) {
        if (parameterList == null) {
            return null;
        }

        String result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.writeValueAsString(parameterList);
            log.debug("serializeParameters result = {}", result);
        } catch (JsonProcessingException e) {
            log.error("failed to serialize PriorityJobParameters", e);
        }

        return result;
    }

    public static List<PriorityJobParameter> deserializeParameters(String json) {
        ObjectMapper mapper = new ObjectMapper();
        List<PriorityJobParameter> paramList = new ArrayList<PriorityJobParameter>();
        log.debug("deserializeParameters input = {}", json);

        try {
            // Reads the JSON as plain maps rather than as this class, which has no no-argument
            // constructor to bind to. The name and value keys of each map feed the two-argument
            // constructor.
            Map<String, Object>[] arrayOfPersistentParams = mapper.readValue(json, Map[].class);

            for (Map<String, Object> parsedParam : arrayOfPersistentParams) {
                PriorityJobParameter priorityJobParameter = new PriorityJobParameter(parsedParam.get("name")
                        .toString(), parsedParam.get("value"));
                paramList.add(priorityJobParameter);
            }
        } catch (Exception e) {
            log.error("failed to deserialize PriorityJobParameters", e);
        }

        return paramList;
    }
}
