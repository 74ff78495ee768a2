/*
 * Checks any object against its javax.validation annotations using one shared validator built at
 * class load, and turns the outcome into an HTTP-style status paired with the violations.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;

public class JavaxObjectValidator {
    private static final ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    private static final Validator validator = factory.getValidator();

    public static <T> String errorFrom(Pair<Integer, Set<ConstraintViolation<T>>> violations) {
        // Only a non-200 status yields text: each violation becomes "path => message", and they
        // are joined by a semicolon and a newline, so two violations give two lines; a 200 status
        // returns null.
        if (violations.getLeft() != HttpStatus.SC_OK) {
            return violations.getRight().stream()
                    .map(x -> {
                        return x.getPropertyPath() + " => " + x.getMessage();
                    })
                    .collect(Collectors.joining(";\n"));
        } else
            return null;
    }

    public static <T> Pair<Integer, Set<ConstraintViolation<T>>> validate(T object) {
        Set<ConstraintViolation<T>> validationRes = validator.validate(object);
        // The status is 406 when any constraint fails and 200 when the set is empty; the set is
        // returned in both cases.
        return Pair.of(!validationRes.isEmpty() ? HttpStatus.SC_NOT_ACCEPTABLE : HttpStatus.SC_OK, validationRes);
    }

}
