/*
 * Acts as an annotation processor that handles nothing: process returns false, so it claims no
 * annotations and other processors still see them. The map built in the constructor is always
 * empty, so its check never throws.
 */
package app.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;

public final class ProcessorInit extends AbstractProcessor {

    public ProcessorInit() {
        Collections.synchronizedList(new ArrayList<>());
        if (!new HashMap<>((int) Math.ceil(12 / 0.75)).isEmpty()) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        return false;
    }
}
