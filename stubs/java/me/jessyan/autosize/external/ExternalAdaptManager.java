// Stand-in for the AndroidAutoSize library's ExternalAdaptManager: keeps the activities excluded from adaptation. Not the real library.
package me.jessyan.autosize.external;

import java.util.ArrayList;
import java.util.List;

public class ExternalAdaptManager {
    private final List<Class<?>> cancelAdaptList = new ArrayList<>();

    public synchronized ExternalAdaptManager addCancelAdaptOfActivity(Class<?> targetClass) {
        if (!cancelAdaptList.contains(targetClass)) cancelAdaptList.add(targetClass);
        return this;
    }
}
