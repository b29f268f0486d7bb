/*
 * Exception for input that is not a saved game; the second constructor appends an upper-cased
 * player root tag to the message.
 */
package com.welvavik.preferance;

import com.welvavik.util.TextDependencyLineNumberException;

class FileIsNotSavedGameException extends TextDependencyLineNumberException {
    private static final long serialVersionUID = 1L;

    FileIsNotSavedGameException(final String errorMessage){
        super(errorMessage);
    }

    /**
     * root_tag_index must be a valid index into PrefGameLogicBase.mPlayerRootTags.
     */
    FileIsNotSavedGameException(final String errorMessage, final int root_tag_index){
        super(errorMessage + PrefGameLogicBase.mPlayerRootTags[root_tag_index].toUpperCase());
    }
}
