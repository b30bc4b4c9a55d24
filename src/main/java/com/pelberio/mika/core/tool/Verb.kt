package com.pelberio.mika.core.tool

/** What a tool does, independent of the name it is offered under. */
enum class Verb {
    Tap, TypeText, ClearText, Swipe, Scroll, Back, PressKey, LaunchApp, ListApps, ListElements, Observe, Screenshot,
    PhoneFind, PhoneExtract, PhoneGesture, Navigate, OpenLink, ReadPage, Interact, Wait, WaitFor,
    AskUser, RequestConfirmation, HandToUser, KnowledgeSearch, KnowledgeRead, SkillSearch, SkillRead, SkillSave,
    ProfileEdit, Diagnose, ViewPastScreens, ViewUserScreen, Query, Describe, Collect, ShareText, ShareFile,
    SetAlarm, SetTimer, ShowAlarms, AddCalendarEvent, MemorySave, MemorySearch, ScheduleTask, SpawnAgent,
}
