package com.velledex.common.status;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides methods to get the most current state of the features.
 */
public interface StatusHelperApi {

    /**
     * Fixed read-only list of status classes; OptimizeStatus is not in it, so isPermittedGetStatus
     * returns false for it.
     */
    List<Class<? extends MoboStatusBase>> permittedGetStatuses = Collections.unmodifiableList(
        Arrays.asList(ProtectionStatus.class, ZtnaStatus.class, BlockStatus.class, EncryptStatus.class, BondStatus.class)
    );

    /**
     * Get the ProtectionStatus object.
     *
     * @return ProtectionStatus
     */
    ProtectionStatus getProtectionStatus();

    /**
     * Get the EncryptStatus object.
     *
     * @return EncryptStatus
     */
    EncryptStatus getEncryptStatus();

    /**
     * Get the BondStatus object.
     *
     * @return BondStatus
     */
    BondStatus getBondStatus();

    /**
     * Get the OptimizeStatus object.
     *
     * @return OptimizeStatus
     */
    OptimizeStatus getOptimizeStatus();

    /**
     * Get the ZtnaStatus object.
     *
     * @return ZtnaStatus
     */
    ZtnaStatus getZtnaStatus();

    /**
     * Get the current status for a status class given by its simple name.
     *
     * @param classSimpleName that might be {@link ProtectionStatus} or {@link ZtnaStatus}
     * @return the current status of that class
     * @throws UnsupportedOperationException if the class is not a supported status class
     */
    <S extends MoboStatusBase> S getStatus(String classSimpleName) throws NotFoundException;


    static boolean isPermittedGetStatus(final Class<? extends MoboStatusBase> clazz) {
        return containsClass(clazz, permittedGetStatuses);
    }

    /**
     * Matches exact classes only through List.contains, so a subclass of a listed class is not
     * accepted.
     */
    static boolean containsClass(final Class<? extends MoboStatusBase> needle,
                                 final List<Class<? extends MoboStatusBase>> haystack) {
        return haystack.contains(needle);
    }

}
