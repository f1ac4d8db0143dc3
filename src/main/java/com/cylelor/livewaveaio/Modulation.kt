package com.cylelor.livewaveaio

/** WebSocket の "MODE:" で指定できる変調モード */
enum class Modulation {
    AM,
    NFM,
    FMS
}
