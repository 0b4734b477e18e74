package com.evtetro.sdk.intouch.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gives a null body for an empty answer instead of letting the next converter fail on it.
 */
public class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Looked up past this factory, so the rest of the chain converts non-empty bodies.
        Converter<ResponseBody, ?> next = retrofit.nextResponseBodyConverter(this, type, annotations);
        // Only a declared length of 0 counts as empty; an unknown length (-1) still goes to the
        // next converter.
        return body -> body.contentLength() == 0 ? null : next.convert(body);
    }
}
