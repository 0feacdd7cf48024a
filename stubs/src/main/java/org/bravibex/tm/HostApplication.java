// Stand-in for the host application: its entry point (host and plug-in scan, JPA on H2, web security).
package org.bravibex.tm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/** Scans org.bravibex.tm, hence the plug-in's org.bravibex.tm.plugin too. The admin user is set in application.properties. */
@SpringBootApplication
@EntityScan("org.bravibex")
@EnableJpaRepositories("org.bravibex")
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class HostApplication {
    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.authorizeRequests().anyRequest().authenticated().and().httpBasic().and().csrf().disable().build();
    }
}
