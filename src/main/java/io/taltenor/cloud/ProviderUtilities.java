package io.taltenor.cloud;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.springframework.retry.support.RetryTemplate;

@UtilityClass
public class ProviderUtilities {

  /**
   * A fixed back-off between attempts; only the listed exception types are retried.
   */
  public RetryTemplate newRetryTemplate(int maxAttempts, Duration backOff, Set<Class<? extends Throwable>> retryOn) {
    return RetryTemplate.builder()
            .maxAttempts(maxAttempts)
            .fixedBackoff(backOff.toMillis())
            .retryOn(new ArrayList<>(retryOn))
            .build();
  }
}
