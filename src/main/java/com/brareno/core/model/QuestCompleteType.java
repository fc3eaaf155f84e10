package com.brareno.core.model;

/**
 * How a quest is completed: COUNT after completeAmount reports, AMOUNT when the reported amounts
 * add up to completeAmount.
 */
public enum QuestCompleteType {
	COUNT, AMOUNT
}
