package com.velletix.rating;

public enum PromptTrigger {
    // Each shouldPrompt() counts one event.
    INCREMENTAL
}
