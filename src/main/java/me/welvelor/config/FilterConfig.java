/*
 * Registers two beans: a ShallowEtagHeaderFilter on the URL pattern "*", which computes an ETag
 * from each buffered response body so unchanged responses can be answered with 304, and a default
 * RestTemplate available for injection.
 */
package me.welvelor.config;

import java.util.Arrays;

import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.ShallowEtagHeaderFilter;

@Configuration
public class FilterConfig {
	@Bean
	public FilterRegistrationBean filterRegistrationBean() {
		FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();

		filterRegistrationBean.setFilter(new ShallowEtagHeaderFilter());
		filterRegistrationBean.setUrlPatterns(Arrays.asList("*"));

		return filterRegistrationBean;
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}
}
