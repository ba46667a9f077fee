/*
 * Boots the Spring application with scheduled tasks and asynchronous method execution switched on,
 * scanning components in the config, controller and oci packages under io.taltenor.cloud.
 */
package io.taltenor.cloud.oci;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@ComponentScan(basePackages = {
        "io.taltenor.cloud.config",
        "io.taltenor.cloud.controller",
        "io.taltenor.cloud.oci",
})
public class OciProviderServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(OciProviderServiceApplication.class, args);
	}
}
