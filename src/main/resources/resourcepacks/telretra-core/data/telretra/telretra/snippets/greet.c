/* Says hello and shows a happy face. */
void greet(void) {
    bot_say("Hello!");
    bot_emote(EMOTE_HAPPY);
}
