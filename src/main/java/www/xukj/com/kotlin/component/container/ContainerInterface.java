package www.xukj.com.kotlin.component.container;

/**
 * Callback contract: each implementer receives one raw response string through onResponse.
 */
public interface ContainerInterface {

    /**
     * Receives a response as text.
     * @param response the response text
     */
    void onResponse(String response);
}
