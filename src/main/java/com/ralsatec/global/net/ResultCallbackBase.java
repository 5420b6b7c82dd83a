/*
 * Implements getResponseResultObject by reflection on the class given to the constructor.
 */
package com.ralsatec.global.net;

import com.ralsatec.global.domain.Result;

public abstract class ResultCallbackBase<T extends Result> implements ResultCallback<T> {
    private Class<T> resultTClass;

    public ResultCallbackBase(Class<T> clazz) {
        this.resultTClass = clazz;
    }


    @Override
    public T getResponseResultObject() {
        try {
            // Needs an accessible no-argument constructor; any failure is printed and yields null.
            return resultTClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
