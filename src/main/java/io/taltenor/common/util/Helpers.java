package io.taltenor.common.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Helpers {

    public <T> T randomItem(List<T> items) {
        return items.get(ThreadLocalRandom.current().nextInt(items.size()));
    }
}
