/*
 * Eight fixed states of an evaluation request, declared in this order.
 */
package cz.talberia.colman.model.evaluationRequest;

public enum EvaluationRequestState {
    WMP, VFS, VFE, SKIP, REM, EVR, CAN, ERE;
}
