/*
 * Starts the host application as a real Spring Boot program against a temporary plug-ins folder
 * and checks that the licence check stops the start. Each run expects three things: app.run throws
 * SquashLicenseValidatorException, the context is closed, and the console output gives the reason.
 * The initializer captures the context because run throws before it can return it.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import privatra.org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.bravibex.tm.HostApplication;

/** The host started as a program publishes ApplicationReadyEvent: the licence check refuses it. Own H2 database. */
@ExtendWith(OutputCaptureExtension.class)
class LicenceStartTest {

    /**
     * JUnit gives each invocation a fresh folder. It is passed as squash.path.plugins-path, and
     * the test writes the licence to license/squash-tm.lic under it.
     */
    @TempDir
    Path plugins;

    @ParameterizedTest
    @CsvSource({ ", No license file found for workflow-automjira", "anything, license of workflow-automjira could not be validated" })
    void theStartIsRefusedAndTheContextClosed(String licence, String logged, CapturedOutput out) throws IOException {
        if (licence != null) {
            Path file = Files.createDirectories(plugins.resolve("license")).resolve("squash-tm.lic");
            Files.writeString(file, licence);
        }
        SpringApplication app = new SpringApplication(HostApplication.class);
        // This is a one-element array because a lambda can only capture effectively final locals.
        // run throws instead of returning the context, so this is the only way to reach it
        // afterwards.
        ConfigurableApplicationContext[] context = new ConfigurableApplicationContext[1];
        app.addInitializers(c -> context[0] = c);
        // Port 0 lets the embedded server take any free port, so the run cannot clash with another
        // server.
        assertThatThrownBy(() -> app.run("--squash.path.plugins-path=" + plugins, "--server.port=0",
                "--spring.datasource.url=jdbc:h2:mem:licence"))
                .isInstanceOf(SquashLicenseValidatorException.class)
                .hasMessage("The license validation for Squash TM has failed, shutting down...");
        assertThat(context[0].isActive()).isFalse();
        assertThat(out).contains(logged);
    }
}
