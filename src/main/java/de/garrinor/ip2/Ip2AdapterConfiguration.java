/*
 * Registers one Spring RestTemplate bean, under the name restTempalte, for the ip2 adapter.
 */
package de.garrinor.ip2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class Ip2AdapterConfiguration {

    @Bean(name="restTempalte")
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
