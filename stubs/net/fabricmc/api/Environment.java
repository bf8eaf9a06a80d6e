package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the Fabric loader's side marker; the console host runs both sides. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Environment {
    EnvType value();
}
