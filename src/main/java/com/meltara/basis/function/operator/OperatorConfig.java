package com.meltara.basis.function.operator;

/**
 * Options of an operator lookup; OperatorProvider keeps it with the request.
 */
public class OperatorConfig {
}
