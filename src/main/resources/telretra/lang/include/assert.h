/* <assert.h>: diagnostics. Unlike the other headers it may be included again, to follow a
   change of NDEBUG. */

#undef assert

#ifdef NDEBUG
#define assert(...) ((void)0)
#else
#define assert(...) ((__VA_ARGS__) ? (void)0 : __telretra_assert_fail(#__VA_ARGS__, __FILE__, __LINE__, __func__))
#endif

/* Writes the failed assertion to stderr and aborts the program. */
_Noreturn void __telretra_assert_fail(const char *expression, const char *file, int line, const char *function);
