package edinburgh.dissertation.data;

/**
 * Stores the answer and Value (if it exists) for a given question.
 */
public class ResponseValuePair {
    public final String response;
    public final String value;

    /**
     * Create a response with only one value, the string response.
     * @param response Participant's response.
     */
    public ResponseValuePair(String response) {
        // With a single argument the value mirrors the response, so callers reading value still
        // get the response text.
        this.response = response;
        value = response;
    }

    /**
     * Create a response with a response and a value to carry.
     * @param response Participant's response.
     * @param value A second piece of data about the response, such as the selected option's value.
     */
    public ResponseValuePair(String response, String value) {
        this.response = response;
        this.value = value;
    }
}
