/*
 * Callback contract that hands one untyped result back to its caller.
 */
package com.alsavio.fitnessfamily.Managers.usermanager.ParseCompletionBlocks;

public interface AnswerObjectBlock {
    void answer(Object o);
}
