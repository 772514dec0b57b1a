package com.daltario.studio.canvas

/** Snapshot compacto do estado da simulação (água, pig, dep — 7 canais).
 *  Quantiza cada célula pra short em ESCALA FIXA 2000 (0..~16, cobre pig até 8). */
class WetSnapshot(val arrays: Array<ShortArray>)
